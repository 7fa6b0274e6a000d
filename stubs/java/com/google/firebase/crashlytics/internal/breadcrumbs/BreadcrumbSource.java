package com.google.firebase.crashlytics.internal.breadcrumbs;

/**
 * Stand-in for Firebase Crashlytics' BreadcrumbSource (not served): where a BreadcrumbHandler
 * registers.
 */
public interface BreadcrumbSource {
    void registerBreadcrumbHandler(BreadcrumbHandler handler);
}

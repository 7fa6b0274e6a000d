package com.google.firebase.crashlytics.internal.breadcrumbs;

/**
 * Stand-in for Firebase Crashlytics' BreadcrumbHandler (not served): takes one breadcrumb.
 */
public interface BreadcrumbHandler {
    void handleBreadcrumb(String breadcrumb);
}

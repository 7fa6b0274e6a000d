/*
 * Empty abstract base that SimSmsSender extends; it declares nothing.
 */
package in.fortytwo42.iam.utils;

public abstract class SimSmsSenderBase {
}

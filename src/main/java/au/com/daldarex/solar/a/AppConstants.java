/*
 * Declares a final class with no members.
 */
package au.com.daldarex.solar.a;

public final class AppConstants
{
}

/*
 * Three listing categories as name-only constants with no attached values.
 */
package ai.fennorel.guardian.sdk.data.enums

enum class ListingCategories {
    Security,
    Bird,
    Baby
}

/*
 * Holds one shop list entry: a release id and its display title.
 */
package box;

final class ShopItem
{
    String releaseId;
    String title;
}

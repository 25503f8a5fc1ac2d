/*
 * Holds the two in-app product identifiers and the Twitter consumer credentials as constants that
 * the activity copies into its own fields.
 */
package jp.prinolio.insectivore;

public class Common
{
    // 課金
    public static final String PRODUCT_ITEM1 = "jp.prinolio.insectivore.pid01";
    public static final String PRODUCT_ITEM2 = "jp.prinolio.insectivore.pid02";
    
    // ツイッター
    public static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
}

/*
 * Runs on the GL thread after a consume succeeds and tells native code the item count the product
 * grants, one or five; any other identifier reports nothing.
 */
package jp.prinolio.insectivore;

class ProductFinishedRunnable implements Runnable {
    final ConsumeListener owner;

    ProductFinishedRunnable(ConsumeListener owner) {
        this.owner=owner;
    }
    @Override
    public void run() {
        // 購入したアイテムに応じた個数を通知
        if (owner.productId.equals(Insectivore.PRODUCT_1)) {
            Insectivore.nativeProductFinished(Insectivore.PRODUCT_TO_COUNT_1);
        } else if (owner.productId.equals(Insectivore.PRODUCT_2)) {
            Insectivore.nativeProductFinished(Insectivore.PRODUCT_TO_COUNT_2);
        }
    }
}

package unnamed;

/**
 * Purchases: item 1 the full version, 2 five more levels, 3 five more attack. The billing server
 * named by the app property billing-url says whether the item is paid.
 */
public class PaymentGateway {
    public int dataSize;
    public int items;
    public boolean debug;

    public PaymentGateway(int dataSize, int items, boolean debug) {
        this.dataSize = dataSize;
        this.items = items;
        this.debug = debug;
    }

    /**
     * Asks the player, then the billing server; true only when the server answers the item as
     * the product paid for.
     */
    public boolean purchase(int item, String prompt) {
        if (!BillingKernel.confirm(prompt, true)) {
            return false;
        }
        BillingKernel.productCode = "";
        BillingKernel.syncWithServer(GameCanvas.midlet.getAppProperty("billing-url") + "?item=" + item);
        return BillingKernel.productCode.equals(String.valueOf(item));
    }
}

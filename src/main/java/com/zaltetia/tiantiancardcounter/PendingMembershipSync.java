/*
 * Helpers for syncing a membership purchase. They choose the server path for a pending checkout or
 * order, recognise an expired checkout error, build the key that marks a finished purchase, and
 * classify final statuses.
 */
package com.zaltetia.tiantiancardcounter;

final class PendingMembershipSync {
    static String path(final String checkout, final String order) {
        // A 32-hex checkout takes priority over a TT-prefixed order id; anything else falls back
        // to the membership path.
        if (checkout != null && checkout.matches("[a-f0-9]{32}")) return "/payments/checkouts/" + checkout;
        if (order != null && order.matches("TT[a-f0-9]{30}")) return "/payments/orders/" + order;
        return "/membership";
    }

    static boolean expiredCheckout(final String path, final Exception error) {
        return error instanceof AccountClient.ApiException &&
                ((AccountClient.ApiException) error).status == 404 &&
                "checkout_expired".equals(((AccountClient.ApiException) error).code) &&
                path.matches("/payments/checkouts/[a-f0-9]{32}");
    }

    static String completedKey(final String source, final String productId, final String ticket,
                               final String currentProductId, final String currentTicket,
                               final String currentCheckout, final String currentOrder) {
        // Returns null unless the result came from the checkout or order path that the current
        // pending ids still select, and the product and ticket both match.
        if (productId.isEmpty() || ticket.isEmpty() || !productId.equals(currentProductId) ||
                !ticket.equals(currentTicket) || "/membership".equals(source) ||
                !source.equals(path(currentCheckout, currentOrder))) return null;
        return productId + (source.startsWith("/payments/checkouts/") ? ".checkout" : ".order");
    }

    static boolean terminal(final String status) {
        return "paid".equals(status) || "closed".equals(status);
    }
}

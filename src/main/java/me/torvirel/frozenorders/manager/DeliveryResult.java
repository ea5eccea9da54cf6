/*
 * Immutable outcome of a delivery attempt: a success flag plus a message that is never null.
 */
package me.torvirel.frozenorders.manager;

/** Result of a delivery attempt. */
public final class DeliveryResult {

    private final boolean success;
    private final String  message;

    public DeliveryResult(boolean success, String message) {
        this.success = success;
        // A null message is stored as "", so getMessage never returns null, even through
        // fail(null).
        this.message = message != null ? message : "";
    }

    public static DeliveryResult ok()               { return new DeliveryResult(true,  ""); }
    public static DeliveryResult fail(String error) { return new DeliveryResult(false, error); }

    public boolean isSuccess()  { return success; }
    public String  getMessage() { return message; }
}

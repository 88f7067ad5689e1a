package sms;

/**
 * Stand-in for the phone's SMS billing service, which is not to be had here: no message is sent
 * and no purchase is ever paid, unless a test's own call says so with setPaid.
 */
public final class Billing
{
    private static boolean paid;

    private Billing() {}

    /** For tests only: whether the next requests come back paid. */
    public static void setPaid(boolean value)
    {
        paid = value;
    }

    /** Asks to pay for count of purchase id (its code as sent by SMS); true once it is paid. */
    public static boolean request(int id, String code, int count)
    {
        return paid;
    }
}

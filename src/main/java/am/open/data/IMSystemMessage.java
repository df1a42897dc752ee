/*
 * Holds one system message's text and server send time, delivered through the IMReceiveSystemText
 * notification.
 */
package am.open.data;

public final class IMSystemMessage
{
    public long mServerSendTime;
    public String mContent = "";
}

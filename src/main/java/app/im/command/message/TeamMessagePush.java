package app.im.command.message;

import app.net.NullPacket;

/**
 * Has no handling of its own, so team pushes get no processing here.
 */
public final class TeamMessagePush extends NullPacket {
}

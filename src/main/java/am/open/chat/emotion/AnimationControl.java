/*
 * Defines one operation, stop, which halts whatever an implementer runs.
 */
package am.open.chat.emotion;

public interface AnimationControl {
	void stop();
}

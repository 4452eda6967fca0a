package bluz;

/**
 * Sends Bluz frames to the board; replies come back through a {@link Listener}.
 */
public interface BluzEvents {
    /**
     * The frame is built from key, arg1, arg2 and payload, the same four fields a Listener gets
     * back.
     */
    void send(int key, int arg1, int arg2, byte[] payload);

    void sendRaw(byte[] commandBytes);

    /**
     * Receives each frame read from the board: its key, arg1, arg2 and payload.
     */
    interface Listener {
        void onEvent(int what, int arg1, int arg2, byte[] message);
    }
}

package de.quavaro.soap;

/**
 * Result of a renew request: the serial plus the server, publish and has-changed flags.
 */
public class QUAVAROTypesRenewRequestResult {

    private long Serial;
    private boolean Server;
    private boolean Publish;
    private boolean HasChanged;

    /**
     * @return the Serial
     */
    public long getSerial() {
        return Serial;
    }

    /**
     * @param Serial the Serial to set
     */
    public void setSerial(long Serial) {
        this.Serial = Serial;
    }

    /**
     * @return the Server
     */
    public boolean isServer() {
        return Server;
    }

    /**
     * @param Server the Server to set
     */
    public void setServer(boolean Server) {
        this.Server = Server;
    }

    /**
     * @return the Publish
     */
    public boolean isPublish() {
        return Publish;
    }

    /**
     * @param Publish the Publish to set
     */
    public void setPublish(boolean Publish) {
        this.Publish = Publish;
    }

    /**
     * @return the HasChanged
     */
    public boolean getHasChanged() {
        return HasChanged;
    }

    /**
     * @param HasChanged the HasChanged to set
     */
    public void setHasChanged(boolean HasChanged) {
        this.HasChanged = HasChanged;
    }
}

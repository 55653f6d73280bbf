/*
 * Serves as the base for the replicator's input parsers: it holds the source file and its charset,
 * and rejects the file during construction when the subclass's validate check fails.
 */
package eu.bridalio.safeq.dbtools.devicereplicator.parsers;

import eu.bridalio.safeq.dbtools.devicereplicator.DeviceReplicationException;
import eu.bridalio.safeq.dbtools.devicereplicator.ImportDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public abstract class AbstractParser {

    protected final File file;
    protected final Charset charset;

    public AbstractParser(File file, Charset charset) throws DeviceReplicationException {
        this.file = file;
        this.charset = charset;

        // validate runs inside the superclass constructor, before any subclass constructor body,
        // so it must not rely on subclass fields.
        if (!validate(file)) {
            throw new DeviceReplicationException("File is not valid: " + file.getName());
        }
    }

    protected abstract boolean validate(File f);

    public abstract List<ImportDevice> parse() throws IOException;

}

/*
 * Reads a semicolon-separated file in the given charset and turns each row into an ImportDevice
 * through CSVParamHolder. The whole file is read into memory first, and the rows are then
 * converted one by one. A row that fails validation, or whose host cannot be resolved, is written
 * to both logs and skipped, so the returned list may be shorter than the row count or empty.
 */
package eu.bridalio.safeq.dbtools.devicereplicator.parsers;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;
import eu.bridalio.safeq.dbtools.devicereplicator.DeviceReplicationException;
import eu.bridalio.safeq.dbtools.devicereplicator.DeviceReplicator;
import eu.bridalio.safeq.dbtools.devicereplicator.ImportDevice;
import eu.bridalio.safeq.dbtools.devicereplicator.IncorrectDeviceDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.skife.csv.CSVReader;
import org.skife.csv.SimpleReader;

public class CSVFileParser extends AbstractParser  {

    private final Log log = LogFactory.getLog(CSVFileParser.class);

    public CSVFileParser(File file, Charset charset) throws DeviceReplicationException {
        super(file, charset);
    }

    @Override
    protected boolean validate(File f) {
        // Accepts every file; problems only show up when parse reads the rows.
        return true;
    }

    @Override
    public List<ImportDevice> parse() throws IOException {
        List<ImportDevice> output = new ArrayList<>();

        CSVReader reader = new SimpleReader();
        reader.setSeperator(';');
        reader.setTrim(true);
        List<String[]> items;
        // The stream is closed before conversion starts; an I/O error here propagates as
        // IOException and no devices are returned.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), charset)) {
            items = reader.parse(in);
        }

        // Parse items to devices
        for (String[] item : items) {
            try {
                CSVParamHolder params = new CSVParamHolder(item);
                ImportDevice importDevice = new ImportDevice(params);
                output.add(importDevice);
            } catch (UnknownHostException ex) {
                String msg = "Device hostname cannot be translated to IP address. "
                        + "This device is skipped."
                        + " File: " + file.getName() + ", Hostname or IP: " + ex.getMessage();
                DeviceReplicator.printToErrorLog(msg, ex);
                log.warn(msg);
            } catch (IncorrectDeviceDataException ex) {
                String msg = "File: " + file.getAbsolutePath() + " ";
                DeviceReplicator.printToErrorLog(msg, ex);
                log.error(msg, ex);
            }
        }

        return output;
    }

}

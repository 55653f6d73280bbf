/*
 * Validates one CSV row and exposes its twelve columns by position: name, group, template and IP
 * or hostname are required, and the eight after them are optional. Rows with fewer than four or
 * more than twelve fields, or with an empty required field, are rejected with
 * IncorrectDeviceDataException. Missing or null optional fields become empty strings, so no getter
 * returns null.
 */
package eu.bridalio.safeq.dbtools.devicereplicator.parsers;

import eu.bridalio.safeq.dbtools.devicereplicator.IncorrectDeviceDataException;

public final class CSVParamHolder {

    /**
     * Upper bound on the number of columns and the size of the padded array; indices 0 to 11 map
     * to the fields below.
     */
    private static final int MAX_PARAMS_LENGTH = 12;
    private static final int MANDATORY_PARAMETERS_LENGTH = 4;

    private final String deviceName;
    private final String groupName;
    private final String templateName;
    private final String ipOrHostname;

    private final String terminalSNOrIP;
    private final String directQueues;
    private final String accountingCenterNumber;
    private final String deviceDescription;
    private final String deviceLocation;
    private final String inventoryID;
    private final String serviceAgreementID;
    private final String contactPerson;

    public CSVParamHolder(String[] params) throws IncorrectDeviceDataException {
        if (params.length < MANDATORY_PARAMETERS_LENGTH) {
            System.out.println("passed");
            throw new IncorrectDeviceDataException("There are less than 4 parameters, at least 4 first mandatory parameters must be provided.");
        }
        if (params.length > MAX_PARAMS_LENGTH) {
            throw new IncorrectDeviceDataException("There can't be more than 12 parameters.");
        }
        // Fix parameters
        String[] fixedParams = new String[MAX_PARAMS_LENGTH];
        // Pads the row to twelve entries: for example, a 6-field row fills indices 0 to 5 from the
        // input, with null turned into an empty string, and 6 to 11 with empty strings.
        for (int i = 0; i < MAX_PARAMS_LENGTH; i++) {
            if (i < params.length) {
                fixedParams[i] = params[i] != null ? params[i] : "";
            } else {
                fixedParams[i] = "";
            }
        }

        deviceName = fixedParams[0];
        groupName = fixedParams[1];
        templateName = fixedParams[2];
        ipOrHostname = fixedParams[3];

        // Checked after padding, so a field that is present but empty fails here, while a row that
        // is too short has already failed above.
        if (deviceName.isEmpty() || groupName.isEmpty() || templateName.isEmpty() || ipOrHostname.isEmpty()) {
            throw new IncorrectDeviceDataException("At least one of mandatory parameters is missing.");
        }

        // More optional params
        terminalSNOrIP = fixedParams[4];
        // Optional fields are kept as raw text; for example, the direct queues value is not split
        // here.
        directQueues = fixedParams[5];
        accountingCenterNumber = fixedParams[6];
        deviceDescription = fixedParams[7];
        deviceLocation = fixedParams[8];
        inventoryID = fixedParams[9];
        serviceAgreementID = fixedParams[10];
        contactPerson = fixedParams[11];
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getIpOrHostname() {
        return ipOrHostname;
    }

    public String getTerminalSNOrIP() {
        return terminalSNOrIP;
    }

    public String getDirectQueues() {
        return directQueues;
    }

    public String getAccountingCenterNumber() {
        return accountingCenterNumber;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public String getDeviceLocation() {
        return deviceLocation;
    }

    public String getInventoryID() {
        return inventoryID;
    }

    public String getServiceAgreementID() {
        return serviceAgreementID;
    }

    public String getContactPerson() {
        return contactPerson;
    }


}

/*
 * Unit tests for CSVParamHolder's field-count and mandatory-field checks on a row that is already
 * split.
 */
package eu.bridalio.safeq.dbtools.devicereplicator.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import eu.bridalio.safeq.dbtools.devicereplicator.IncorrectDeviceDataException;

class CSVParamHolderTest {

	@Test
	void padsOptionalColumnsAndTurnsNullIntoEmpty() throws Exception {
		// Null and missing optional fields come back as empty strings.
		CSVParamHolder p = new CSVParamHolder(new String[] { "P", "G", "T", "h", null, "Q1,Q2" });
		assertEquals("", p.getTerminalSNOrIP());
		assertEquals("Q1,Q2", p.getDirectQueues());
		assertEquals("", p.getContactPerson());
		CSVParamHolder full = new CSVParamHolder(new String[] { "P", "G", "T", "h", "S", "Q", "1", "D", "L", "I", "A", "C" });
		assertEquals("C", full.getContactPerson());
		assertEquals("A", full.getServiceAgreementID());
	}

	@Test
	void rejectsWrongFieldCountsAndEmptyMandatoryFields() {
		assertThrows(IncorrectDeviceDataException.class, () -> new CSVParamHolder(new String[] { "P", "G", "T" }));
		// Rows with three fields and with thirteen fields are both rejected, as are an empty group
		// and a null ip.
		assertThrows(IncorrectDeviceDataException.class, () -> new CSVParamHolder(new String[13]));
		assertThrows(IncorrectDeviceDataException.class, () -> new CSVParamHolder(new String[] { "P", "", "T", "h" }));
		assertThrows(IncorrectDeviceDataException.class, () -> new CSVParamHolder(new String[] { "P", "G", "T", null }));
	}
}

/*
 * JUnit tests that drive the SDK API against the connected obu object: card information, a full
 * recharge, PIN and MAC1 failures, consume and owner records, raw APDU channels, and the callback
 * path of sendObuCmd. Every test calls connect() first. When a test changes an obu field, such as
 * card presence or balance, the API results must follow that change.
 */
package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lannovio.bluetooth.manage.CpuCardInfo;
import com.lannovio.bluetooth.manage.MyUtil;

import etc.obu.data.CardConsumeRecord;
import etc.obu.data.CardInformation;
import etc.obu.data.CardOwner;
import etc.obu.data.CardTransactionRecord;
import etc.obu.data.ServiceStatus;
import etc.obu.util.XData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Card information, recharge, records and APDUs.
 */
public class CardTest extends ObuTestCase {
	/**
	 * The card number for the information and recharge calls; the recharge text carries it without
	 * its first four digits.
	 */
	private static final String CARD = "44012301000000000001";
	private static final String TERMINAL = "000000000001";

	@Test
	public void cardInformationIsParsed() {
		connect();
		CardInformation info = new CardInformation();
		assertEquals(0, api.getCardInformation(info).getServiceCode());
		assertEquals(CARD, info.getCardId());
		assertEquals("16", info.getCardType());
		assertEquals("20240101", info.getSignedDate());
		assertEquals("20340101", info.getExpiredDate());
		assertEquals("粤A12345", info.getVehicleNumber());
		assertEquals("01", info.getVehicleModel());
		assertEquals(1234, info.getBalance());
		CpuCardInfo cpu = new CpuCardInfo();
		assertEquals(0, service.ReadCardInfo(cpu));
		assertEquals(CARD, cpu.getCardId());
		obu.card.present = false;
		// Once the card is removed, the same call must fail with service code -1.
		assertEquals(-1, api.getCardInformation(info).getServiceCode());
	}

	private ServiceStatus getMac1(String pin) {
		// Asks to credit 500, so a successful write later raises the balance from 1234 to 1734.
		return api.loadCreditGetMac1(CARD, 500, TERMINAL, pin, "02", "01");
	}

	@Test
	public void rechargeAddsTheAmount() {
		connect();
		ServiceStatus mac1 = getMac1("123456");
		assertEquals(0, mac1.getServiceCode());
		String text = mac1.getServiceInfo();
		// The MAC1 result is key=value text joined by &, and its first two keys are fixed: the
		// shortened card number, then the amount.
		assertTrue(text, text.startsWith("a_cid=2301000000000001&a_pt=500&"));
		assertEquals("1234", XData.urlFindValueByKey(text, "a_cbb"));
		// MAC2 is formed from the MAC1 text's random, the old balance 1234, MAC1 and the online
		// serial, as the card returned them.
		String mac2 = api.FormDataMac2(CARD, TERMINAL, "02", "500", XData.urlFindValueByKey(text, "a_rnd"),
				"1234", XData.urlFindValueByKey(text, "a_m1"), XData.urlFindValueByKey(text, "a_on"));
		assertEquals(22, mac2.length());
		ServiceStatus tac = api.loadCreditWriteCard(mac2);
		assertEquals(0, tac.getServiceCode());
		// The TAC comes back as 8 hex characters, and the balance must now be 1234 + 500 = 1734.
		assertEquals(8, tac.getServiceInfo().length());
		assertEquals(1734, obu.card.balance);
		// In double arithmetic 0.29 * 100 is 28.999..., so this value guards against truncating to
		// 28.
		assertEquals(29, XData.stringMoneyYuanToCent("0.29"));
		List<CardTransactionRecord> records = new ArrayList<CardTransactionRecord>();
		// The recharge just written must be the first transaction record, with amount 500 and the
		// same terminal number.
		assertEquals(0, api.readCardTransactionRecord("123456", 5, records).getServiceCode());
		assertEquals("500", records.get(0).getTransAmount());
		assertEquals(TERMINAL, records.get(0).getTerminalNo());
	}

	@Test
	public void rechargeChecksPinAndMac1() {
		connect();
		ServiceStatus status = getMac1("654321");
		// A wrong PIN gives -1, and the message must carry the card's 63C status.
		assertEquals(-1, status.getServiceCode());
		assertTrue(status.getServiceInfo(), status.getServiceInfo().contains("63C"));
		// A MAC1 that the card did not produce yields no MAC2, and an empty MAC2 cannot be
		// written.
		assertNull(api.FormDataMac2(CARD, TERMINAL, "02", "500", "11223344", "1234", "00000000", "0001"));
		assertEquals(-1, api.loadCreditWriteCard("").getServiceCode());
	}

	@Test
	public void consumeAndOwnerRecordsAreRead() {
		connect();
		List<CardConsumeRecord> consume = new ArrayList<CardConsumeRecord>();
		assertEquals(0, api.readCardConsumeRecord(3, consume).getServiceCode());
		assertEquals(obu.card.consumeRecords.size(), consume.size());
		// The first two bytes of the first stored record, in hex, must equal the application id
		// followed by the record length.
		assertEquals(MyUtil.binToHex(obu.card.consumeRecords.get(0), 0, 2), consume.get(0).getApplicationId() + consume.get(0).getRecordLength());
		CardOwner owner = new CardOwner();
		assertEquals(0, api.readCardOwnerRecord("123456", owner).getServiceCode());
		assertEquals("张三", owner.getOwnerName());
		assertEquals("440101199001011234", owner.getOwnerLicenseNumber());
	}

	@Test
	public void apdusReachCardAndEsam() {
		connect();
		String response = api.cardCommand("805C000204");
		// The reply is the four balance bytes 000004D2 (0x4D2 = 1234) followed by 9000.
		assertEquals("000004D29000", response);
		assertTrue(api.esamCommand("00A40000023F00").endsWith("9000"));
		String[] out = new String[1];
		// The reply hex length is twice the requested bytes plus two status bytes: 4 gives 12
		// characters, 8 gives 20 and 0x1B = 27 gives 58.
		assertEquals(0, api.SendReaderApdu((byte) 0, "0084000004", out));
		assertEquals(12, out[0].length());
		assertEquals(0, api.SendReaderApdu((byte) 1, "0084000008", out));
		assertEquals(20, out[0].length());
		assertEquals(0, api.SendReaderApdu((byte) 2, "00B081001B", out));
		assertEquals(58, out[0].length());
		// Channel 3 is refused and leaves out[0] null.
		assertTrue(api.SendReaderApdu((byte) 3, "0084000008", out) != 0);
		assertNull(out[0]);
		byte[] reply = new byte[64];
		// Raw command 0xC0 must answer with 0xB0 in the first byte and the obu version as 11 bytes
		// from offset 32.
		assertEquals(0, api.transCommand(true, (byte) 0xC0, new byte[0], 0, reply).getServiceCode());
		assertEquals((byte) 0xB0, reply[0]);
		assertEquals(obu.version, new String(reply, 32, 11));
		// A new ObuInterface that was never initialised reports -1 with empty info.
		ServiceStatus none = new ObuInterface(RuntimeEnvironment.getApplication()).transCommand(true, (byte) 0xC0, new byte[0], 0, reply);
		assertEquals(-1, none.getServiceCode());
		assertEquals("", none.getServiceInfo());
	}

	@Test
	public void sendObuCmdAnswersThroughTheCallback() {
		List<String> events = new ArrayList<String>();
		ObuInterface yunNan = ObuInterface.getInstance();
		yunNan.initializeObu(RuntimeEnvironment.getApplication(), new LinkTest.Callback(events));
		connect();
		// A known channel name returns the APDU reply through onReceiveObuCmd, and an unknown name
		// goes to onError with the parameter-error text.
		yunNan.sendObuCmd("ICC_CHANNEL", "805C000204");
		yunNan.sendObuCmd("FOO", "805C000204");
		idle();
		yunNan.releaseLocalContext();
		assertTrue(events.toString(), events.contains("ICC_CHANNEL:000004D29000"));
		assertTrue(events.toString(), events.contains("error 参数错误"));
	}
}

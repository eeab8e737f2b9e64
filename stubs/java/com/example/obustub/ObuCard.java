/*
 * This is a test-scope stand-in for the OBU device, not the device's firmware: the stored-value
 * CPU card in its slot (module 1), answering the card APDUs that BlueToothService sends from its
 * fields. The load (8050 / 8052) uses a DLK diversified from the master key of the key index the
 * 8050 command names, kept private here, and the transaction type that its P2 gives.
 */
package com.example.obustub;

import static com.example.obustub.ObuStandIn.ASCII;
import static com.example.obustub.ObuStandIn.GBK;
import static com.example.obustub.ObuStandIn.be;
import static com.example.obustub.ObuStandIn.cat;
import static com.example.obustub.ObuStandIn.des3;
import static com.example.obustub.ObuStandIn.hex;
import static com.example.obustub.ObuStandIn.le;
import static com.example.obustub.ObuStandIn.mac;
import static com.example.obustub.ObuStandIn.sw;
import static com.example.obustub.ObuStandIn.text;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObuCard {
	/** Load master keys by key index (the 8050 command's first data byte). */
	private static final Map<Integer, byte[]> LOAD_KEYS = Map.of(1, hex("00112233445566778899AABBCCDDEEFF"));

	public volatile boolean present = true;
	/** Cents. */
	public volatile int balance = 1234;
	/** Hex digits, e.g. "123456" is verified by 0020000003123456. */
	public volatile String pin = "123456";
	public volatile int pinTries = 3;
	public volatile int onlineSerial = 1;

	// File 0015
	public volatile String issuer = "粤通卡", network = "4401", cardNo = "2301000000000001";
	public volatile String signDate = "20240101", expiryDate = "20340101", plate = "粤A12345";
	public volatile int cardType = 0x16, cardVersion = 0x40, userType = 0, plateColor = 0, vehicleModel = 1;
	// File 0016
	public volatile int ownerId = 0, staffId = 0, licenceType = 0;
	public volatile String ownerName = "张三", licenceNo = "440101199001011234";
	/** File 0018, 23 bytes each, newest first (record 1 = index 0). Starts with the load that gave the balance. */
	public final List<byte[]> records = new CopyOnWriteArrayList<>();
	/** File 0019, 43 bytes each, record 1 = index 0. */
	public final List<byte[]> consumeRecords = new CopyOnWriteArrayList<>();

	private boolean pinOk;
	private byte[] load, loadKey, sessionKey; // 8050's amount type terminal, its DLK and SK, until 8052

	public ObuCard() {
		records.add(cat(be(0, 2), be(0, 3), be(1234, 4), new byte[] { 2 }, hex("010203040506"), hex("20240101"),
				hex("120000")));
		consumeRecords.add(cat(new byte[] { (byte) 0xAA, 0x29, 0 }, hex("4401"), hex("0101"), new byte[] { 1 },
				be(1704085200L, 4), new byte[] { 1, 3 }, new byte[9], hex("000001"), new byte[] { 1 },
				text("粤A12345", 12, GBK), new byte[4]));
	}

	/** Reset answer (3B 68 00 00 + card number); the session starts over. */
	byte[] reset() {
		pinOk = false;
		load = null;
		return cat(new byte[] { 0x3B, 0x68, 0, 0 }, hex(cardNo));
	}

	public byte[] file0015() {
		return ByteBuffer.allocate(43).put(text(issuer, 8, GBK)).put((byte) cardType).put((byte) cardVersion)
				.put(hex(network)).put(hex(cardNo)).put(hex(signDate)).put(hex(expiryDate)).put(text(plate, 12, GBK))
				.put((byte) userType).put((byte) plateColor).put((byte) vehicleModel).array();
	}

	public byte[] file0016() {
		return ByteBuffer.allocate(55).put((byte) ownerId).put((byte) staffId).put(text(ownerName, 20, GBK))
				.put(text(licenceNo, 32, ASCII)).put((byte) licenceType).array();
	}

	byte[] apdu(byte[] a) {
		if (a.length < 4) {
			return sw(0x6700);
		}
		try {
			int p1 = a[2] & 0xFF, p2 = a[3] & 0xFF, le = le(a);
			byte[] d = ObuStandIn.data(a);
			switch (a[1] & 0xFF) {
			case 0xA4:
				int fid = d.length == 2 ? ObuStandIn.u16(d, 0) : -1;
				if (fid != 0x3F00 && fid != 0x1001) {
					return sw(0x6A82);
				}
				pinOk = false; // a new selection needs the PIN again
				load = null;
				return sw(0x9000);
			case 0xB0:
				byte[] f = (p1 & 0x9F) == 0x95 ? file0015() : (p1 & 0x9F) == 0x96 ? file0016() : null;
				return f == null ? sw(0x6A82) : p2 > f.length ? sw(0x6B00)
						: sw(Arrays.copyOfRange(f, p2, le == 0 ? f.length : Math.min(f.length, p2 + le)), 0x9000);
			case 0xB2:
				List<byte[]> file = p2 >> 3 == 0x18 ? records : p2 >> 3 == 0x19 ? consumeRecords : null;
				byte[] r = file == null || p1 < 1 || p1 > file.size() ? null : file.get(p1 - 1);
				return file == null ? sw(0x6A82) : r == null ? sw(0x6A83) : sw(le == 0 ? r : Arrays.copyOf(r, Math.min(le, r.length)), 0x9000);
			case 0x5C:
				return sw(be(balance, 4), 0x9000);
			case 0x20:
				if (pinTries == 0) {
					return sw(0x6983);
				}
				pinOk = d.length > 0 && Arrays.equals(d, hex(pin));
				pinTries = pinOk ? 3 : pinTries - 1;
				return sw(pinOk ? 0x9000 : 0x63C0 | pinTries);
			case 0x50:
				return initLoad(p2, d);
			case 0x52:
				return creditLoad(d);
			case 0x84:
				return sw(ObuStandIn.rnd(le == 0 ? 8 : le), 0x9000);
			default:
				return sw(0x6D00);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return sw(0x6F00);
		}
	}

	/** 8050 00 type 0B keyIdx amount(4) terminal(6): oldBalance serial keyVer algId rand MAC1. */
	private byte[] initLoad(int type, byte[] d) throws Exception {
		if (!pinOk || d.length != 11) {
			return sw(pinOk ? 0x6700 : 0x6982);
		}
		byte[] key = LOAD_KEYS.get(d[0] & 0xFF);
		if (key == null) {
			return sw(0x9403);
		}
		byte[] rand = ObuStandIn.rnd(4), serial = be(onlineSerial, 2), old = be(balance, 4);
		loadKey = dlk(key);
		sessionKey = des3(loadKey, cat(rand, serial, new byte[] { (byte) 0x80, 0 }));
		load = cat(Arrays.copyOfRange(d, 1, 5), new byte[] { (byte) type }, Arrays.copyOfRange(d, 5, 11));
		byte[] mac1 = mac(sessionKey, cat(old, load));
		return sw(cat(old, serial, new byte[] { 1, 0 }, rand, mac1), 0x9000);
	}

	/** 8052 0000 0B date(4) time(3) MAC2(4): credits the amount, writes a 0018 record -> TAC. */
	private byte[] creditLoad(byte[] d) throws Exception {
		byte[] l = load;
		load = null;
		if (l == null || d.length != 11) {
			return sw(l == null ? 0x6985 : 0x6700);
		}
		byte[] tx = cat(l, Arrays.copyOf(d, 7));
		if (!Arrays.equals(mac(sessionKey, tx), Arrays.copyOfRange(d, 7, 11))) {
			return sw(0x9302);
		}
		balance += ByteBuffer.wrap(l, 0, 4).getInt();
		records.add(0, cat(be(onlineSerial, 2), new byte[3], tx));
		while (records.size() > 10) {
			records.remove(records.size() - 1);
		}
		onlineSerial++;
		byte[] k = loadKey, tacKey = new byte[8];
		for (int i = 0; i < 8; i++) {
			tacKey[i] = (byte) (k[i] ^ k[i + 8]);
		}
		return sw(mac(tacKey, cat(be(balance, 4), tx)), 0x9000);
	}

	/** The card's load key: PBOC diversification of a master key by the 8-byte card number. */
	private byte[] dlk(byte[] masterKey) throws Exception {
		byte[] n = hex(cardNo), inv = new byte[8];
		for (int i = 0; i < 8; i++) {
			inv[i] = (byte) ~n[i];
		}
		return cat(des3(masterKey, n), des3(masterKey, inv));
	}
}

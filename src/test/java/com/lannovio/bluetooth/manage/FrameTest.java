/*
 * Feeds hand-built frames into the protocol layer: jxFrame pieces written to JxProtocol's ring are
 * reassembled by recvFrame or rejected by recvBleFrame, and deviceSends wraps data in a
 * SendDataRequest and feeds ProtoBufProtocol 20 bytes at a time. Both classes are used through
 * static methods, so tests reset the ring first.
 */
package com.lannovio.bluetooth.manage;

import static com.example.obustub.ObuStandIn.jxFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;
import com.protobufBle.protobuf.BleProbuf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Reply frames through RingBuf into JxProtocol, and device frames through ProtoBufProtocol.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	static void write(byte[] f) {
		JxProtocol.ringWrite(f, 0, f.length);
	}

	@Test
	public void multiFrameReplyIsReassembled() {
		byte[] payload = new byte[200];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (byte) (i + 3);
		}
		payload[0] = (byte) 0xB1;
		payload[1] = 0;
		JxProtocol.initRing();
		// The 200 bytes go out as pieces of 95, 95 and 10 from offsets 0, 95 and 190, and
		// recvFrame must return all 200 in order.
		write(jxFrame(0x82, payload, 0, 95));
		write(jxFrame(0x01, payload, 95, 95));
		write(jxFrame(0x00, payload, 190, 10));
		byte[] data = new byte[1200];
		assertEquals(200, JxProtocol.recvFrame(data));
		assertArrayEquals(payload, Arrays.copyOf(data, 200));
		assertEquals(0, JxProtocol.mAckStatus);
	}

	@Test
	public void lostOrUnstartedFramesAreRejected() {
		byte[] payload = new byte[95];
		JxProtocol.initRing();
		write(jxFrame(0x82, payload, 0, 95));
		// The middle piece is skipped here, which must give -3 and that status.
		write(jxFrame(0x00, payload, 0, 10));
		assertEquals(-3, JxProtocol.recvBleFrame((byte) 0, new byte[1200]));
		assertEquals(65548, BleApi.gRetStatus.getStatus());
		JxProtocol.initRing();
		write(jxFrame(0x00, payload, 0, 10));
		assertEquals(-3, JxProtocol.recvBleFrame((byte) 0, new byte[1200]));
	}

	@Test
	public void singleTestFrameAwaitsItsReply() {
		ProtoBufProtocol.setHandle(null);
		JxProtocol.initRing();
		JxProtocol.setParameter(new int[] { 1000 });
		assertEquals(-2, JxProtocol.doTestCommand(new byte[] { 0x33, (byte) 0x80, 1, (byte) 0xC0, 0x41 }));
		// Set back to 5000 because JxProtocol's state is static and would carry into later tests.
		JxProtocol.setParameter(new int[] { 5000 });
	}

	// SendDataRequest (10002) carrying data, as the device sends it in 20-byte pieces
	static void deviceSends(byte[] data) {
		byte[] body = BleProbuf.SendDataRequest.newBuilder().setData(ByteString.copyFrom(data)).build().toByteArray();
		byte[] frame = new byte[body.length + 8];
		frame[0] = (byte) 0xFE;
		frame[1] = 1;
		// The length is stored in one byte, so this helper only fits frames under 256 bytes; bytes
		// 4 and 5 hold 10002 big-endian, and the body starts at offset 8.
		frame[3] = (byte) frame.length;
		frame[4] = (byte) (10002 >> 8);
		frame[5] = (byte) 10002;
		System.arraycopy(body, 0, frame, 8, body.length);
		// A 30-byte frame, for example, goes in as 20 then 10 bytes; every piece before the last
		// must return 0, and the last one's result is kept in last.
		for (int i = 0; i < frame.length; i += 20) {
			int n = Math.min(20, frame.length - i);
			int ret = ProtoBufProtocol.recvProtoProcess(Arrays.copyOfRange(frame, i, i + n));
			if (i + n == frame.length) {
				last = ret;
			} else {
				assertEquals(0, ret);
			}
		}
	}

	static int last;

	@Test
	public void broadcastFrameReachesCallerOnlyOutsideArea2() {
		byte[] broadcast = jxFrame(0x80, new byte[] { (byte) 0xB4, 5 }, 0, 2);
		ProtoBufProtocol.setHandle(null);
		JxProtocol.initRing();
		ConfigFile.setBondDeviceArea(0);
		deviceSends(broadcast);
		assertEquals(6, last);
		// With area 2 the same broadcast returns 0, and its two bytes can then be read through
		// recvFrame.
		ConfigFile.setBondDeviceArea(2);
		deviceSends(broadcast);
		assertEquals(0, last);
		byte[] data = new byte[1200];
		assertEquals(2, JxProtocol.recvFrame(data));
		assertEquals((byte) 0xB4, data[0]);
	}
}

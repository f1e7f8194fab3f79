package com.galvador.syncdroid.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import SyncDroid.SDProtocol.SDMHeader;
import SyncDroid.SDProtocol.SDMHeader.ErrType;
import SyncDroid.SDProtocol.SDMHeader.MsgFlag;
import SyncDroid.SDProtocol.SDMHeader.MsgType;
import SyncDroid.SDProtocol.SDMHeader.OptType;
import SyncDroid.SDProtocol.SDMHeaderTag;

import org.junit.Test;

import java.util.Arrays;

public class MessageFactoryTest {

	@Test
	public void headerTravelsBehindAFiveByteTag() throws Exception {
		SDMHeader header = MessageFactory.buildHeader(MsgFlag.Res, MsgType.SD_TYPE_SMS, OptType.SDM_GET_COUNT,
				ErrType.ALL_SUCCESS, 7L, 0L, 300L, 2L, 20L).build();
		byte[] tag = SDMHeaderTag.newBuilder().setHeadLen(header.getSerializedSize()).build().toByteArray();
		assertEquals(5, tag.length);

		byte[] frame = new byte[tag.length + header.getSerializedSize()];
		System.arraycopy(tag, 0, frame, 0, 5);
		System.arraycopy(header.toByteArray(), 0, frame, 5, header.getSerializedSize());

		int headLen = SDMHeaderTag.parseFrom(Arrays.copyOfRange(frame, 0, 5)).getHeadLen();
		SDMHeader read = SDMHeader.parseFrom(Arrays.copyOfRange(frame, 5, 5 + headLen));
		assertEquals(header, read);
		assertEquals(1, read.getNMagicID());
		assertEquals(300L, read.getNParam1());
		assertEquals(20L, read.getNParam3());
	}

	@Test
	public void headerWithoutErrorReadsAsSuccess() throws Exception {
		byte[] bytes = SDMHeader.newBuilder().setNType(MsgType.SD_TYPE_STATUS).build().toByteArray();
		SDMHeader read = SDMHeader.parseFrom(bytes);
		assertEquals(ErrType.SUCCESS, read.getNError());
		assertEquals(MsgFlag.Req, read.getNFlag());
		assertArrayEquals(bytes, read.toByteArray());
	}
}

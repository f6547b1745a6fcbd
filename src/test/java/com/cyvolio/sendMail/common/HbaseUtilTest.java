/*
 * Checks HbaseUtil's row-key builders and its read-modify-write helpers against a live user table.
 * Each helper reads a column from a Result, compares it with the given value or adds the value to
 * it, stages the outcome on a Put and returns it. Two rounds of get, helpers and put therefore
 * show both the returned value and the value stored afterwards.
 */
package com.cyvolio.sendMail.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.Test;

class HbaseUtilTest {

	@Test
	void rowKeys() {
		assertEquals("u1", HbaseUtil.getRowKeyStr("u1"));
		assertEquals("u1#g2", HbaseUtil.getRowKeyStr("u1", "g2"));
		assertEquals("u1$g2_s3", Bytes.toString(HbaseUtil.getRowKey("u1", "g2", "s3")));
		// A null middle part stops the key at the uid, and the later part is dropped.
		assertEquals("u1", HbaseUtil.getRowKeyStr("u1", null, "s3"));
	}

	@Test
	void updateHelpersOnARealRow() throws Exception {
		HTableInterface table = HbaseUtil.getTable(HbaseUtil.USER_TABLE_NAME);
		byte[] row = HbaseUtil.getRowKey("hbase-util-test");
		// Deleting the row first keeps values from earlier runs out of the results.
		table.delete(new Delete(row));
		Put first = new Put(row);
		first.add(HbaseUtil.hFamily, Bytes.toBytes("low"), HbaseUtil.toBytes(5));
		first.add(HbaseUtil.hFamily, Bytes.toBytes("high"), HbaseUtil.toBytes(5));
		first.add(HbaseUtil.hFamily, Bytes.toBytes("count"), HbaseUtil.toBytes(5));
		table.put(first);

		Result result = table.get(new Get(row));
		Put put = new Put(row);
		assertEquals("old", Bytes.toString(HbaseUtil.ifNullSet(result, put, Bytes.toBytes("name"), Bytes.toBytes("old"))));
		// low holds 5, so the smaller 3 is staged and returned; in the next round 4 is not below
		// 3, so 3 stays.
		assertEquals(3, HbaseUtil.ifLessSet(result, put, Bytes.toBytes("low"), 3));
		assertEquals(5, HbaseUtil.ifMoreSet(result, put, Bytes.toBytes("high"), 4));
		// The stored 5 plus 3 gives 8.
		assertEquals(8, HbaseUtil.incr(result, put, Bytes.toBytes("count"), 3));
		table.put(put);

		result = table.get(new Get(row));
		put = new Put(row);
		assertEquals("old", Bytes.toString(HbaseUtil.ifNullSet(result, put, Bytes.toBytes("name"), Bytes.toBytes("new"))));
		assertEquals(3, HbaseUtil.ifLessSet(result, put, Bytes.toBytes("low"), 4));
		assertEquals(9, HbaseUtil.ifMoreSet(result, put, Bytes.toBytes("high"), 9));
		// A missing column counts as 0, so adding 1 gives 1.
		assertEquals(1, HbaseUtil.incr(result, put, Bytes.toBytes("missing"), 1));
		table.put(put);

		result = table.get(new Get(row));
		assertEquals(3, HbaseUtil.toInt(result.getValue(HbaseUtil.hFamily, Bytes.toBytes("low"))));
		assertEquals(9, HbaseUtil.toInt(result.getValue(HbaseUtil.hFamily, Bytes.toBytes("high"))));
		assertEquals(8, HbaseUtil.toInt(result.getValue(HbaseUtil.hFamily, Bytes.toBytes("count"))));
		assertEquals(1, HbaseUtil.toInt(result.getValue(HbaseUtil.hFamily, Bytes.toBytes("missing"))));
		table.close();
	}
}

/*
 * Helpers for reading and updating per-user HBase rows. They build row keys from a user id with
 * optional game and server ids, and merge new values with an existing Result into a Put on column
 * family a. Integers are stored as decimal text, not binary, so toBytes and toInt must be used as
 * a pair. Tables come from one HTablePool, created on first use from config files at fixed paths.
 */
package com.cyvolio.sendMail.common;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTablePool;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseUtil {


    public static final String USER_TABLE_NAME = "user_copy";

    // 初始化配置
    public static org.apache.hadoop.conf.Configuration getConf(){
        // Passing false skips Hadoop's default resources, so only the listed files feed this
        // configuration before HBaseConfiguration.create adds HBase defaults and merges it in.
        org.apache.hadoop.conf.Configuration baseConf = new org.apache.hadoop.conf.Configuration(false);
        baseConf.addResource(new Path("/usr/local/complat/complat_clients/cli_conf/hadoop_conf/core-site.xml"));
        baseConf.addResource(new Path("/usr/local/complat/complat_clients/cli_conf/hadoop_conf/hdfs-site.xml"));
        baseConf.addResource(new Path("/usr/local/complat/complat_clients/cli_conf/hadoop_conf/mapred-site.xml"));
        baseConf.addResource(new Path("/usr/local/complat/hbase-0.98.11-hadoop1-cli/conf/hbase-site.xml"));
        return HBaseConfiguration.create(baseConf);
    }

	public static final byte[] hFamily = Bytes.toBytes("a");

	public static final byte[] hTagAdvColumn = Bytes.toBytes("tag_adv");
	public static final byte[] hTagActColumn = Bytes.toBytes("tag_act");

	public static final byte[] hTagFirstLoginColumn = Bytes.toBytes("lg_ft");
	public static final byte[] hTagLastLoginColumn = Bytes.toBytes("lg_lt");
	public static final byte[] hLastHeartBeatColumn = Bytes.toBytes("ot_lt");
	public static final byte[] hFirstPayColumn = Bytes.toBytes("pay_ft");
	public static final byte[] hLastPayColumn = Bytes.toBytes("pay_lt");

	public static byte[] getRowKey(String uid) {
		return Bytes.toBytes(getRowKeyStr(uid));
	}

	public static byte[] getRowKey(String uid, String gameId) {
		return Bytes.toBytes(getRowKeyStr(uid, gameId));
	}

	public static byte[] getRowKey(String uid, String gameId, String gameServerId) {
		return Bytes.toBytes(getRowKeyStr(uid, gameId, gameServerId));
	}

	public static String getRowKeyStr(String uid) {
		return getRowKeyStr(uid, null, null);
	}

	public static String getRowKeyStr(String uid, String gameId) {
		return getRowKeyStr(uid, gameId, null);
	}

	/**
	 * Examples: (u1, null, null) gives u1; (u1, g2, null) gives u1#g2; (u1, g2, s3) gives
	 * u1$g2_s3. A server id is ignored when gameId is null.
	 */
	public static String getRowKeyStr(String uid, String gameId, String gameServerId) {
		String row;
		if (gameId == null) {
			row = uid;
		} else if (gameServerId == null) {
			row = uid + "#" + gameId;
		} else {
			row = uid + "$" + gameId + "_" + gameServerId;
		}
		return row;
	}

	/**
	 * Writes the value only when the column is absent and returns the value the row ends up with;
	 * the caller still has to submit the Put.
	 */
	public static byte[] ifNullSet(Result result, Put put, byte[] column, byte[] value) {
		byte[] oldValue = result.getValue(hFamily, column);
		if (oldValue == null) {
			put.add(hFamily, column, value);
			return value;
		}
		return oldValue;
	}

	/**
	 * Keeps the smaller value: old 5 with value 3 writes 3, while old 2 returns 2 and writes
	 * nothing. An old value that cannot be parsed reads as 0.
	 */
	public static int ifLessSet(Result result, Put put, byte[] column, int value) {
		byte[] oldValue = result.getValue(hFamily, column);
		if (oldValue == null || toInt(oldValue) > value) {
			put.add(hFamily, column, toBytes(value));
			return value;
		}
		return toInt(oldValue);
	}

	/**
	 * Keeps the larger value: old 3 with value 5 writes 5, while old 9 returns 9 and writes
	 * nothing.
	 */
	public static int ifMoreSet(Result result, Put put, byte[] column, int value) {
		byte[] oldValue = result.getValue(hFamily, column);
		if (oldValue == null || toInt(oldValue) < value) {
			put.add(hFamily, column, toBytes(value));
			return value;
		}
		return toInt(oldValue);
	}

	/**
	 * Adds to the value in result and treats a missing column as 0: old 7 plus 3 writes and
	 * returns 10.
	 */
	public static int incr(Result result, Put put, byte[] column, int value) {
		byte[] oldValue = result.getValue(hFamily, column);
		int newValue = oldValue == null ? value : toInt(oldValue) + value;
		put.add(hFamily, column, toBytes(newValue));
		return newValue;
	}

	public static byte[] toBytes(int i) {
		// Stores decimal text, so 42 becomes the two bytes of "42".
		return Bytes.toBytes(Integer.toString(i));
	}

	/**
	 * Text that is not a decimal int, including an out-of-range number, gives 0.
	 */
	public static int toInt(byte[] bytes) {
		int i = 0;
		try {
			i = Integer.valueOf(Bytes.toString(bytes));
		} catch (Exception ex) {
			// 无法解析时返回0
		}
		return i;
	}

	public static HTableInterface getTable(String name) {

		return HTableHolder.tablePool.getTable(name);
	}

	/**
	 * The pool and its configuration are built on the first getTable call, not when HbaseUtil
	 * loads, and class initialization makes that happen once. 200 is the pool's maximum size per
	 * table.
	 */
	private static class HTableHolder {

		private static final HTablePool tablePool = new HTablePool(
                HbaseUtil.getConf(),
				200);
	}

}

/*
 * Launcher, not part of the product: starts HBase 0.98 in local mode on this machine (master,
 * region server and ZooKeeper on localhost:2181 in one JVM, data under the folder given as the
 * first argument) and creates the table user_copy (family a) when it is missing.
 */
package stubs;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.master.HMaster;

import java.io.File;

public class HBaseLocal {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.version", "1.8.0_402");
		final String dir = new File(args.length > 0 ? args[0] : "/tmp/hbase-local").getAbsolutePath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HMaster.main(new String[] { "-D", "hbase.rootdir=file://" + dir + "/hbase", "-D",
							"hbase.zookeeper.property.dataDir=" + dir + "/zookeeper", "-D", "hbase.master.info.port=-1",
							"-D", "hbase.regionserver.info.port=-1", "start" });
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
		}, "hbase").start();
		Configuration conf = HBaseConfiguration.create();
		for (int i = 0;; i++) {
			try {
				HBaseAdmin admin = new HBaseAdmin(conf);
				if (!admin.tableExists("user_copy")) {
					HTableDescriptor table = new HTableDescriptor(TableName.valueOf("user_copy"));
					table.addFamily(new HColumnDescriptor("a"));
					admin.createTable(table);
				}
				admin.close();
				break;
			} catch (Exception e) {
				if (i > 60) {
					throw e;
				}
				Thread.sleep(2000);
			}
		}
		System.out.println("HBASE READY");
	}
}

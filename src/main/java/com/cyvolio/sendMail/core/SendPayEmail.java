/*
 * Sends an email of recharge orders, starting from the inherited getUIDs(200). First-time payers
 * are always kept and marked, while other users are kept only at an amount of 1000 or more. After
 * the inherited setGames and setExpireDate, each order is checked with isNewPayUID against HBase,
 * and a CRM HTTP endpoint supplies caller, VIP level and service data. A final summary row reports
 * the kept, new and reached counts. A Counter shared across getCallInfo calls counts users whose
 * last call was today.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.HbaseUtil;
import com.yq.tool.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.hadoop.hbase.client.HTableInterface;

@Deprecated
public class SendPayEmail extends SendPayFirstEmail {

	// 外呼后台（CRM）的地址，配置在邮件文件中
	private static final String CRM_ADDRESS = "crmAddress";

	/**
	 * Each SQL stage ends the run with an error. The HBase table is opened only after all three
	 * succeed, so those paths have nothing to close.
	 */
	@Override
	protected void handler() throws SQLException {
		List<PayEntityTr> pays = null;
		try {
			/*1.获取充值情况*/
			pays = getUIDs(200);
		} catch (SQLException e) {
			addError("实时获取金钻订单信息失败，可能原因：连接不上db1.example的数据库！", e);
			return;
		}

		try {
			/*2.获取充值用户的游戏连服信息*/
			setGames(pays);
		} catch (SQLException e) {
			addError("获取金钻会员的游戏区服信息失败，可能原因：连接不上db2.example的数据库！", e);
			return;
		}

		try {
			/*3.设置金钻过期时间*/
			setExpireDate(pays);
		} catch (SQLException e) {
			addError("获取金钻会员的会员过期时间失败，可能原因：连接不上db3.example的数据库！", e);
			return;
		}

		HTableInterface table = HbaseUtil.getTable("user_copy");
		Counter num = new Counter();
		int newMem = 0;
		int total = 0;
		for (int i = 0; i < pays.size(); i++) {
			PayEntityTr pay = pays.get(i);
			
			String color = DEFAULT_COLOR;
			// New payers are kept and coloured green. Any other order is skipped when its parsed
			// amount is below 1000.
			if(isNewPayUID(table, pay)){
				newMem++;
				pay.setPtime(pay.getPtime()+"（首次充值）");
				color = "#C1FFC1";
			}else{
				if(Double.parseDouble(pay.getAmount())<1000){
					continue;
				}
				pay.setPtime(pay.getPtime()+"（大笔充值）");
			}
			// total counts every kept row, whether new or large, and skipped orders are not
			// counted.
			total++;
			// A CRM failure records an error, but the row is still added with whatever call fields
			// were set.
			try {
				/*4.获取外呼人、VIP等级、专属客服等信息*/
				getCallInfo(pay, num);
			} catch (Exception e) {
				addError("获取外呼人等信息的失败，系统默认外呼后台系统已出现严重错误，将该邮件标记为出错状态！", e);
			}
			addRecord(pay, color);
		}
		try {
			table.close();
		} catch (IOException e) {
			LOG.error(e);
		}
		// The summary row has seven cells: three label/value pairs and an empty trailing cell,
		// each rendered as a 40px-high td.
		List<String> record = new ArrayList<String>();
		record.add("潜力付费用户");
		record.add(String.valueOf(total));
		record.add("新增付费用户");
		record.add(String.valueOf(newMem));
		record.add("今日触达个数");
		record.add(String.valueOf(num.getValue()));
		record.add("");
		StringBuffer tail = new StringBuffer("<tr>");
		for (String cell : record) {
			tail.append("<td height='40px'>").append(cell).append("</td>");
		}
		addTailTR(tail.append("</tr>").toString());
	}
	
	/**
	 * Appends the uid to the crmAddress property to form the URL, and parses the response with
	 * Util.stringToObject into a map. An empty response, a null "data" or a "data" that is not a
	 * map each raise an IOException. Absent fields are set to null.
	 */
	private void getCallInfo(PayEntityTr pay, Counter num) throws IOException {
		String url = getProperties(CRM_ADDRESS) + "/customer/getCustomerContant.do?type=2&uid="
				+ pay.getUid();
		String response = getHttpResult(url);
		if(Util.isEmpty(response)){
			throw new IOException("后台返回NULL值!");
		}
		Map<String, Object> result = (Map<String, Object>) Util.stringToObject(response);
		LOG.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>" + response);
		if (result.get("data") == null) {
			throw new IOException("获取UID为"+pay.getUid()+"的外呼信息为NULL!");
		}else if(result.get("data") instanceof Map){
			Map<String,Object> json = (Map<String,Object>)result.get("data");
			Object caller = json.get("lastCaller");
			Object callTime = json.get("lastCallTime");
			Object viplevel = json.get("vipGrade");
			Object exclusiver = json.get("customerService");
			pay.setViplevel(viplevel==null?null:viplevel.toString());
			pay.setExclusiver(exclusiver==null?null:exclusiver.toString());
			pay.setLastCaller(caller==null?null:caller.toString());
			pay.setLastCallTime(callTime==null?null:callTime.toString());
			// 最近外呼时间在邮件当天的计入今日触达个数
			if (callTime != null && callTime.toString().startsWith(Util.dateFormat(now.getTime(), "yyyy-MM-dd"))) {
				num.add();
			}
		}else{
			throw new IOException("查询出错，错误信息：" + result.get("data"));
		}
	}

	/**
	 * 请求指定网络资源，并获取返回内容
	 */
	private String getHttpResult(String url) throws IOException {
		// Each request builds its own connection manager and shuts it down in the finally block,
		// so no pool outlives one call. Connecting times out after 3000 ms and reading after 5000
		// ms.
		HttpClient httpClient = new HttpClient(
				new MultiThreadedHttpConnectionManager());
		HttpConnectionManagerParams httpConnectionManagerParams = httpClient
				.getHttpConnectionManager().getParams();
		httpConnectionManagerParams.setDefaultMaxConnectionsPerHost(10);
		httpConnectionManagerParams.setMaxTotalConnections(300);
		httpConnectionManagerParams.setConnectionTimeout(3000);
		httpConnectionManagerParams.setSoTimeout(5000);

		HttpMethod httpMethod = new GetMethod(url); 
		httpMethod.getParams().setContentCharset("utf8");
		
		String respString;
		try {
			httpClient.executeMethod(httpMethod);
			respString = httpMethod.getResponseBodyAsString();
		} finally {
			// 释放连接并关闭本次创建的连接管理器
			httpMethod.releaseConnection();
			((MultiThreadedHttpConnectionManager) httpClient.getHttpConnectionManager()).shutdown();
		}

		return respString;
	}

	@Override
	protected String getFile() {
		return "_allPay.properties";
	}
	
	/**
	 * A mutable int holder, so that getCallInfo can increment the count that handler reports in
	 * the summary row.
	 */
	public class Counter{
		private int value;
		public Counter(){
			this(0);
		}
		public Counter(int value){
			this.value = value;
		}
		public void add(int num){
			this.value += num;
		}
		public void add(){
			this.value += 1;
		}
		public int getValue(){
			return this.value;
		}
	}

}

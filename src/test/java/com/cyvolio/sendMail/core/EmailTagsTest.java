/*
 * Renders each tag type against four payments and checks the HTML: Table columns, sorting, row
 * colours and missing fields, DIV placeholders, MutilHTMLTLD grouping, inheritance from a parent
 * tag, CSS and JS inlining, EqualsFilter, and an unreadable CSS file. render is the shared path of
 * setFile, sendInterval, init and getHTML. Only the 30-minute-old payment 60004 falls outside the
 * window.
 */
package com.cyvolio.sendMail.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvolio.sendMail.MailTestBase;
import com.cyvolio.sendMail.common.Configuration;
import com.yq.tool.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tags as an Email joins them: set, init, then rendered by HTML for the mail's start date.
 */
class EmailTagsTest extends MailTestBase {
	/**
	 * The aliases give the uid and amount columns, and status F rows get recordColor gold, which
	 * MapEntityTr returns as that row's colour.
	 */
	private static final String ROWS = "rows.sql=select ToInnerUserid as uid, payMondey as amount, if(OrderIdStatus='F','gold',null) as recordColor "
			+ "from paydetailok where SuccessTime>=? and SuccessTime<=? order by payMondey desc";

	@BeforeEach
	void data() throws Exception {
		resetData();
		pay("60002", ago(3), 300, 2, 1, "S");
		pay("60001", ago(2), 1500, 1, 3, "S");
		pay("60003", ago(4), 800, 1, 3, "F");
		pay("60004", ago(30), 999, 1, 3, "S");
	}

	static String render(CommonHTMLTLD tld, String file) throws Exception {
		tld.setFile(file);
		// 600000 ms makes the data window the last ten minutes, which excludes 60004.
		tld.set("sendInterval", 600000L);
		tld.init();
		HTML html = new HTML();
		html.addHTMLContent(tld);
		html.set("emailStartExecuteDate", new Date());
		return html.getHTML();
	}

	private static String table(String sortby) throws Exception {
		// nope is not a column of the query, so its cells show the missing-value text, and trColor
		// colours rows that have no recordColor of their own.
		config("t/table.properties", "tableTitle=UID,金额,备注", "columnName=uid,amount,nope", "trColor=#F0F0F0", "sortby=" + sortby,
				"dataSource=rows", "dataSource.rows=com.cyvolio.sendMail.core.JDBCDataSource", "rows.db=default", ROWS);
		return render(new Table(), "t/table.properties");
	}

	private static void assertOrder(String html, String... texts) {
		for (int i = 1; i < texts.length; i++) {
			// Each text must be present and come before the next; a missing later text has indexOf
			// -1, which also fails the check.
			assertTrue(html.indexOf(texts[i - 1]) >= 0 && html.indexOf(texts[i - 1]) < html.indexOf(texts[i]), texts[i - 1] + " < " + texts[i]);
		}
	}

	@Test
	void tableRowsColumnsSortingAndColours() throws Exception {
		String html = table("amount");
		// Three columns share the width, so each gets 33.3%.
		assertTrue(html.contains("<th height='40px' width='33.3%'>UID</th><th height='40px' width='33.3%'>金额</th><th height='40px' width='33.3%'>备注</th>"));
		assertTrue(html.contains("<tr style='background-color:#F0F0F0'><th height='40px' class='spec'>60002</th><td height='40px'>300.00</td><td height='40px'>不存在</td></tr>"));
		// Header cells alternate spec and specalt: sorted by amount, 60002, 60003 and 60001 get
		// spec, specalt and spec, and the failed 60003 is gold.
		assertTrue(html.contains("<tr style='background-color:gold'><th height='40px' class='specalt'>60003</th>"));
		assertTrue(html.contains("<tr style='background-color:#F0F0F0'><th height='40px' class='spec'>60001</th>"));
		assertFalse(html.contains("60004"));
		// sortby reorders the rows after the query and overrides its order by payMondey desc.
		assertOrder(table("amount asc"), ">60002<", ">60003<", ">60001<");
		assertOrder(table("amount desc"), ">60001<", ">60003<", ">60002<");
	}

	@Test
	void divFillsAndColoursItsFields() throws Exception {
		// The fixed 'blue' replaces the status test, so every filled field is wrapped in blue.
		config("t/div.properties", "divContent=<p>用户${uid}充值${amount}元</p>", "dataSource=rows",
				"dataSource.rows=com.cyvolio.sendMail.core.JDBCDataSource", "rows.db=default",
				ROWS.replace("if(OrderIdStatus='F','gold',null)", "'blue'"));
		// The placeholders take 60001's values, the first row under the query's descending order.
		assertTrue(render(new DIV(), "t/div.properties").contains("<p>用户<font color='blue'>60001</font>充值<font color='blue'>1500.00</font>元</p>"));
		sql("default", "delete from paydetailok");
		// With no rows, each placeholder becomes the missing-value text with spaces around it.
		assertTrue(render(new DIV(), "t/div.properties").contains("<p>用户 不存在 充值 不存在 元</p>"));
	}

	@Test
	void mutilGroupsByTitleInRankOrder() throws Exception {
		// The shipped payByGame config makes one titled table per game, with the game 1 group
		// first, and the failed 60003 is filtered out.
		String html = render(new MutilHTMLTLD(), "tld/payByGame.properties");
		assertOrder(html, "神魔的充值订单", ">60001<", "仙侠的充值订单", ">60002<");
		assertEquals(2, html.split("<table").length - 1);
		assertFalse(html.contains("60003"));
		// Entries compare by their number only, so two different titles with rank 1 are equal.
		assertEquals(0, new MutilHTMLTLD.Entry("甲", 1).compareTo(new MutilHTMLTLD.Entry("乙", 1)));
	}

	@Test
	void childrenInheritTheParentsLooksAndKeepTheirOwnFilters() throws Exception {
		// The parent carries the title, colour, sort, heights, row colours and a successOnly
		// filter, and the children name it through the tBase key.
		config("t/base.properties", "tableTitle=UID,金额", "columnName=uid,amount", "title=父标题", "background-color=color4",
				"sortby=amount desc", "tableTitleColor=#123456", "td_height=30", "trColor=#ABCDEF", "filter=successOnly", "dataSource=rows",
				"dataSource.rows=com.cyvolio.sendMail.core.JDBCDataSource", "rows.db=default",
				"rows.sql=select ToInnerUserid as uid, payMondey as amount, OrderIdStatus as status from paydetailok where SuccessTime>=? and SuccessTime<=?");
		// The child's own bigOnly filter keeps only amount 1500.00, so 60002 is left out.
		config("t/big.properties", "parent=tBase", "tableTitle=UID,金额", "filter=bigOnly", "filter.bigOnly=com.cyvolio.sendMail.core.EqualsFilter",
				"bigOnly.column=amount", "bigOnly.value=1500.00");
		config("t/child.properties", "parent=tBase", "tableTitle=UID,金额");
		// The parent is found through table.tBase in the system config, so that config is reloaded
		// after the append and restored in finally.
		append("sets.properties", "table.tBase=t/base.properties");
		Configuration.reloadSystemConfiguration();
		try {
			assertFalse(render(new Table(), "t/big.properties").contains("60002"));
			String html = render(new Table(), "t/child.properties");
			assertTrue(html.contains("<div class='sharp color4'>") && html.contains("父标题"));
			// The parent's td_height of 30 replaces the 40px used elsewhere, and tableTitleColor
			// colours the title row.
			assertTrue(html.contains("<tr style='background-color:#123456'><th height='30px'"));
			assertTrue(html.contains("<tr style='background-color:#ABCDEF'><th height='30px' class='spec'>60001</th>"));
			assertOrder(html, ">60001<", ">60002<");
			// The parent's successOnly filter still removes the failed 60003 from a child that
			// sets no filter of its own.
			assertFalse(html.contains("60003"));
		} finally {
			restore("sets.properties");
			Configuration.reloadSystemConfiguration();
		}
	}

	@Test
	void childTakesItsParentsSettingsAndInlinesCssAndJs() throws Exception {
		// payTable takes its look from a parent, and the page embeds the contents of the home's
		// mail.js and mail.css inline.
		String html = render(new Table(), "tld/payTable.properties");
		assertTrue(html.contains("<div class='sharp color2'>"));
		assertTrue(html.contains("本时段充值订单"));
		assertTrue(html.contains("<table  id='mytable' border='1' style='border-collapse:collapse; '>"));
		assertOrder(html, ">60001<", ">60002<");
		assertFalse(html.contains("60003"));
		assertTrue(html.contains("<script type='text/javascript'>" + FileUtil.readFile(HOME + "/js/mail.js") + "</script>"));
		assertTrue(html.contains("<style>" + FileUtil.readFile(HOME + "/css/mail.css") + "</style>"));
	}

	@Test
	void equalsFilterKeepsMatchingRows() throws Exception {
		EqualsFilter filter = new EqualsFilter();
		filter.set("column", "status");
		filter.set("value", "S");
		Tr s = new MapEntityTr("1"), f = new MapEntityTr("2"), none = new MapEntityTr("3");
		s.put("status", "S");
		f.put("status", "F");
		List<Tr> kept = filter.filter(Arrays.asList(s, f, none));
		// Records whose status is F or absent are dropped.
		assertEquals(Arrays.asList(s), kept);
	}

	@Test
	void unreadableCssIsReportedAsAnError() throws Exception {
		File css = new File(HOME + "/t/gone.css");
		css.getParentFile().mkdirs();
		// The CSS file exists at init but is gone before getHTML, and the failed read shows in the
		// page's error section.
		css.createNewFile();
		config("t/css.properties", "tableTitle=UID", "cssFile=t/gone.css");
		Table table = new Table();
		table.setFile("t/css.properties");
		table.init();
		css.delete();
		HTML html = new HTML();
		html.addHTMLContent(table);
		html.set("emailStartExecuteDate", new Date());
		String page = html.getHTML();
		assertTrue(page.contains("错误信息："));
		assertTrue(page.contains("读取css文件" + HOME + "/t/gone.css出错！"));
	}
}

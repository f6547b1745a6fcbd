/*
 * Renders Tr records as an HTML table and can nest child tables of the same configuration inside
 * it. Callers add records, each with one row color, plus optional raw tail rows. handler then
 * renders each child and builds the header, the title row, the body and the tail, and wraps the
 * markup with TLDConfiguration. Body and tail rendering recurse into the children, so their rows
 * land in this table's markup after its own. before() must clear state before each run, and
 * after() clears the children and then this table, because records persist between the two calls.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.entity.TLDConfiguration;
import com.cyvolio.sendMail.entity.TableEntity;
import com.cyvolio.sendMail.entity.TldEntity;
import com.cyvolio.sendMail.exception.HTMLContentException;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Table extends CommonHTMLTLD {

	/**
	 * 标签中被stye修饰的配置，是为style独有的配置，注意要加上style开头，以点号正字，后面拼接属性名。
	 * 如background-color 背景色样式配置为 style.background-color="blue"。 <br />
	 * 所有的Table以及其子类不允许在构造方法中进行初始化数据。<br />
	 * 所有的子类Table：需要在Action中进行初始化属性值。<br />
	 * 
	 * 表格Table本身是个独立的HTML模板类，它可以内置n个子Table。<br />
	 * 
	 * 要使用子Table，必须先调用对象的addTable(Table table)方法，之后才能处理子Table!
	 * 
	 * 注意：子Table只是父Table中的存在。子Table的拆、卸、装，在子Table本身不应该表现出来。
	 */

	protected TableEntity tableEntity;
	/**
	 * 子Table！可以有 n个
	 */
	private final List<Table> tables = new ArrayList<Table>();

	/**
	 * 必须重载该方法，必须要加载该表格的配置文件（需要在方法的内部调用 getFile() 方法）。<br />
	 * 同时必须重载 getFile() ，动态给出文件名。
	 * 
	 * @throws HTMLInitError
	 * 
	 */
	@Override
	protected void initTldEntity() throws HTMLInitError {
		// getFile() comes from the subclass; the properties it names drive the column names,
		// titles, colors and attributes used throughout rendering.
		this.tableEntity = new TableEntity(getFile());
		this.tableEntity.init();
	}

	/**
	 * 默认进行表格数据HTML化。<br>
	 * 从表格字段设置获取，然后按照已经获取的字段顺序返回数据。 如果严格的需要重载，该方法需要子类必须要重载！
	 * 
	 * @param tr
	 * @return 返回的list不能为null！而且里面的元素List必须不能为null
	 * @throws Exception
	 */
	protected List<String> toList(Tr tr) throws Exception {
		// Cells follow the configured column order, not the map's order, and a column missing from
		// the map shows a fixed placeholder text instead of failing.
		Map<String, Object> map = tr.toMap();
		String[] cols = this.tableEntity.getColumnNames();
		if (Util.isNotEmpty(cols)) {
			List<String> columns = new ArrayList<String>();
			for (int i = 0; i < cols.length; i++) {
				Object obj = map.get(cols[i]);
				if (obj == null) {
					obj = "不存在";
				}
				columns.add(obj.toString());
			}
			return columns;
		} else {
			throw new HTMLInitError("不存在表格字段，且Table的toList(Tr tr)方法也没有被重写！");
		}
	}

	protected List<String> toErrorList(Tr tr) {
		// Does the same mapping as toList with a different placeholder for missing values; it is
		// the fallback row when toList throws HTMLContentException, and it throws unchecked
		// because no row can be built without columns.
		Map<String, Object> map = tr.toMap();
		String[] cols = this.tableEntity.getColumnNames();
		if (Util.isNotEmpty(cols)) {
			List<String> columns = new ArrayList<String>();
			for (int i = 0; i < cols.length; i++) {
				Object obj = map.get(cols[i]);
				if (obj == null) {
					obj = "后台出错！";
				}
				columns.add(obj.toString());
			}
			return columns;
		} else {
			throw new RuntimeException(
					"致命错误：不存在表格字段，且Table的toList(Tr tr)方法也没有被重写！");
		}
	}

	/**
	 * 在调用toList(trs)方法时有效，默认使用错误默认的List进行显示
	 * 
	 * @return
	 */
	protected boolean isUseDefaultList() {
		// Returning false makes setTableBodyMsg drop any row whose toList throws
		// HTMLContentException instead of showing it in the error color.
		return true;
	}

	protected void clear() {

	}

	public void addTable(Table table) {
		// Only this same instance or a table with an equal TableEntity is accepted; any other
		// table is ignored without error.
		if (equals(this, table)) {
			this.tables.add(table);
		}
	}

	public void removeTable(Table table) {
		this.tables.remove(table);
	}

	public static boolean equals(Table t1, Table t2) {
		if (t1 == t2) { // 两个对象指向相同地址
			return true;
		}
		if (t1 == null || t2 == null) {
			return false;
		}
		// Distinct instances compare only through TableEntity.equals.
		return t1.tableEntity.equals(t2.tableEntity);
	}

	private final List<Tr> allInfos = new ArrayList<Tr>();
	private final List<String> colors = new ArrayList<String>();
	private final List<String> tailTRs = new ArrayList<String>();

	/**
	 * Each record pushes exactly one color, so allInfos and colors grow by the same count; an
	 * empty color or "white" is replaced by the configured row color.
	 */
	protected final void addRecord(Tr record) {
		allInfos.add(record);
		if (!Util.isEmpty(record.getRecordColor())
				&& !"white".equals(record.getRecordColor())) {
			this.colors.add(record.getRecordColor());
		} else {
			this.colors.add(this.tableEntity.getTrColor());
		}
	}

	protected final void addRecord(Tr record, String color) {
		if (Util.isEmpty(color)) {
			addRecord(record);
		} else {
			this.allInfos.add(record);
			this.colors.add(color);
		}
	}

	protected final void addRecords(List<Tr> records) {
		for (int i = 0; i < records.size(); i++) {
			addRecord(records.get(i));
		}
	}

	protected final void addRecords(List<Tr> records, String color) {
		if (Util.isEmpty(color)) {
			addRecords(records);
		} else {
			this.allInfos.addAll(records);
			for (int i = 0; i < records.size(); i++) {
				this.colors.add(color);
			}
		}
	}

	protected final void clearRecords() {
		this.allInfos.clear();
		this.colors.clear();
		this.tailTRs.clear();
	}

	protected final void addTailTR(String tr) {
		// Accepts only one whole row: the text must start with "<tr" and its first "</tr>" must be
		// its last five characters, so "<tr>a</tr><tr>b</tr>" or text with a leading space is
		// dropped without error.
		if (Util.isEmpty(tr) || !tr.contains("tr") || tr.indexOf("<tr") != 0
				|| tr.indexOf("</tr>") != tr.length() - 5) {
			return;
		}
		this.tailTRs.add(tr);
	}

	protected final void addTailTRs(List<String> trs) {
		for (String tr : trs) {
			addTailTR(tr);
		}
	}

	/**
	 * 给表格,添加字段属性设置
	 */
	protected StringBuffer getTableHeader() {
		StringBuffer table = new StringBuffer("<table  id='mytable'");

		// Keys prefixed "style." merge into one style attribute, for example
		// style.background-color=blue gives "background-color:blue; ", and the rest become plain
		// attributes; if there are keys but none of them are style keys, an empty style='' is
		// still emitted.
		if (this.tableEntity.keySet().size() > 0) {
			StringBuffer style = new StringBuffer(" style='");
			for (String key : this.tableEntity.keySet()) {
				if (key.indexOf("style.") == 0) { // style 样式字段设置
					style.append(
							key.substring("style.".length()))
							.append(":")
							.append(this.tableEntity.getProperties(key))
							.append("; ");
				} else {
					table.append(" ").append(key).append("='")
							.append(this.tableEntity.getProperties(key))
							.append("'");
				}
			}
			style.append("'");
			table.append(style);
		}
		table.append(">");
		return table;
	}

	/**
	 * 设置表格的标题
	 * 
	 * @param table
	 */
	protected void setTableTitles(StringBuffer table) {
		table.append("<tr style='background-color:")
				.append(this.tableEntity.getTableTitleColor()).append("'>");
		String[] titles = this.tableEntity.getTableTitles();

		for (int i = 0; i < titles.length; i++) {
			// Each header cell gets an equal share of the row, 1/n; four titles give 0.25, which
			// Util.percentageFormat turns into the width value.
			table.append("<th height='").append(this.tableEntity.getTdHeight())
					.append("px' width='")
					.append(Util.percentageFormat(1d / titles.length, 1))
					.append("'>");
			table.append(titles[i]);
			table.append("</th>");
		}

		table.append("</tr>");

	}

	/**
	 * 表格的最后一行,一般紧跟表格数据的后面
	 */
	protected void setTableTail(StringBuffer table) {
		for (String tr : this.tailTRs) {
			table.append(tr);
		}

		for (Table t : this.tables) {
			t.setTableTail(table);
		}
	}

	/**
	 * 表格的结束部分，该部分紧跟 设置表格最后一行的tail后面
	 */
	protected void setTableEnd(StringBuffer table) {
		table.append("</table>");
	}

	protected void setTableBodyMsg(StringBuffer table) {
		String tdcolor = null;
		sortList(this.allInfos);

		List<String> infos;
		String color;
		for (int i = 0; i < this.allInfos.size(); i++) {
			Tr record = this.allInfos.get(i);
			infos = null;
			color = this.colors.get(i);
			try {
				infos = this.toList(record);
			} catch (HTMLContentException e) {
				// With the default fallback, the row stays visible with error-list values in the
				// error color; otherwise the row is skipped and recorded as an error, and any
				// other exception always skips the row.
				if (!isUseDefaultList()) {
					addError(e);
					continue;
				}
				addWarn(e);
				infos = this.toErrorList(record);
				color = Configuration.DEFAULT_ERROR_COLOR;
			} catch (Exception e) {
				addError(e);
				continue;
			}

			// Striping follows the record index, so a skipped row leaves its two neighbours with
			// the same class.
			if (i % 2 == 0) {
				tdcolor = "spec";
			} else {
				tdcolor = "specalt";
			}

			table.append("<tr style='background-color:").append(color)
					.append("'>");
			table.append("<th height='")
					.append(this.tableEntity.getTdHeight()).append("px'");
			table.append(" class='").append(tdcolor).append("'>");
			// The first value becomes a row-header th and the rest become td cells, so infos must
			// hold at least one value.
			table.append(infos.get(0));
			table.append("</th>");
			for (int j = 1; j < infos.size(); j++) {
				table.append("<td height='")
						.append(this.tableEntity.getTdHeight()).append("px'>");
				table.append(infos.get(j));
				table.append("</td>");
			}
			table.append("</tr>");
		}

		for (Table t : this.tables) {
			t.setTableBodyMsg(table);
		}
	}

	@Override
	public void before() {
		super.before();
		this.clearRecords();
		this.clearErrors();
		this.clearWarns();
	}

	@Override
	protected final String handler(List<Tr> list) {
		useTrs(list);

		try {
			// Each child gets this table's dynamic properties and renders its rows first; its
			// after() runs in this table's after(), once its rows are in this table. If one
			// throws, the remaining children are skipped.
			for (Table t : this.tables) {
				for (String key : this.dynamicProps.keySet())
					t.set(key, this.dynamicProps.get(key));
				t.before();
				t.getHTMLContent();
			}
		} catch (Throwable e) {
			LOG.error("获取表格数据时发生异常！", e);
			addError(e);
		}

		StringBuffer table = getTableHeader();

		setTableTitles(table);

		// The body is skipped only when there are no records, no tail rows and some errors were
		// recorded; children render inside the body, so in that case their rows are dropped too.
		if (this.allInfos.size() > 0
				|| (this.getErrors().size() == 0 && this.allInfos.size() == 0)
				|| this.tailTRs.size() > 0) {
			setTableBodyMsg(table);
		}
		setTableTail(table); // 设置表格尾部内容

		setTableEnd(table);

		return TLDConfiguration.getTldDefaultStyleDiv(this, table.toString(),
				this.tableEntity.getBackgroundColor()).toString();
	}

	/**
	 * 使用表格的默认处理方式
	 * 
	 * @param list
	 */
	protected void useTrs(List<Tr> list) {
		this.addRecords(list);
	}

	@Override
	public void after() {
		super.after();
		for (Table t : this.tables)
			t.after();
		this.clearRecords();
		this.clearErrorsAndWarns();
		this.clear();
	}

	@Override
	public String uploadScriptFile() {
		return tableEntity.getScriptFile();
	}

	@Override
	public String uploadCSSFile() {
		return tableEntity.getCssFile();
	}

	@Override
	public TldEntity getTldEntity() {
		return this.tableEntity;
	}

}

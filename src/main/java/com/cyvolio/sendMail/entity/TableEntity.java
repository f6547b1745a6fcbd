/*
 * Settings for one table fragment: header titles, column names, header colour, cell height, a
 * deprecated per-word width and a row colour. initBasicTld reads them from the entity's own config
 * entries, and addBasicTld fills any still-unset field from another TableEntity. The getters
 * substitute TableConfiguration defaults for unset values. equalsToBasicTld names the keys handled
 * here.
 */
package com.cyvolio.sendMail.entity;

import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.Util;

import java.util.Arrays;

public class TableEntity extends TldEntity{
	
	private String[] tableTitles;
	private String[] columnNames;
	private String tableTitleColor ;
	/**
	 * 0 means unset. getTdHeight then reports 40, and addBasicTld treats any value of 0 or less as
	 * missing.
	 */
	private int tdHeight = 0;
	@Deprecated
	private int td_width_per_word=0;
	private String trColor ;

	public TableEntity(String file) {
		super(file);
		
	}
	public String[] getTableTitles() {
		return tableTitles;
	}
	public void setTableTitles(String[] tableTitles) {
		this.tableTitles = tableTitles;
	}
	
	public String getTableTitleColor() {
		// Only null triggers the default, so an empty string is returned as is.
		return tableTitleColor == null ? TableConfiguration.DEFAULT_TABLETITLECOLOR : tableTitleColor;
	}
	public void setTableTitleColor(String tableTitleColor) {
		this.tableTitleColor = tableTitleColor;
	}
	public int getTdHeight() {
		return tdHeight <= 0 ? TableConfiguration.DEFAULT_HEIGHT : tdHeight;
	}
	public void setTdHeight(int tdHeight) {
		this.tdHeight = tdHeight;
	}
	@Deprecated
	public int getTd_width_per_word() {
		return td_width_per_word <= 0 ? TableConfiguration.DEFAULT_WIDTH_PER_WORD : td_width_per_word;
	}
	@Deprecated
	public void setTd_width_per_word(int td_width_per_word) {
		this.td_width_per_word = td_width_per_word;
	}
	public String getTrColor() {
		// DEFAULT_TLD_TR_COLOR is inherited from TLDConfiguration, so an unset row colour reads as
		// "white".
		return trColor == null ? TableConfiguration.DEFAULT_TLD_TR_COLOR : trColor;
	}
	public void setTrColor(String trColor) {
		this.trColor = trColor;
	}
	public String[] getColumnNames() {
		return columnNames;
	}
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}
	@Override
	public TLDConfiguration.ColorType getBackgroundColor(){
		return super.getBackgroundColor() == null ? TableConfiguration.BACKGROUNDCOLOR_DEFAULT:super.getBackgroundColor(); 
	}
	
	/**
	 * Equality depends only on the class and the title contents. Two tables with titles
	 * {"Name","Age"} are equal even if their column names or colours differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TableEntity other = (TableEntity) obj;
		if (!Arrays.equals(tableTitles, other.tableTitles))
			return false;
		return true;
	}
	/**
	 * Titles from the config file replace any inherited ones, and a missing value is an error only
	 * if none were inherited. Splitting "Name,Age" gives two titles with no trimming. When column
	 * names and titles are both present, their counts must match. Colours and height that the file
	 * omits keep the inherited ones; with none, the getters give height 40 and title colour #EAEAEA.
	 */
	@Override
	protected void initBasicTld() throws HTMLInitError {
		String titles = mytld.get(TableConfiguration.TABLETITLE);
		if(Util.isEmpty(titles) && (tableTitles == null || tableTitles.length==0)){
			throw new HTMLInitError("表格配置文件"+this.file+"错误：没有表格标题("+TableConfiguration.TABLETITLE+")!");
		}
		if(Util.isNotEmpty(titles)){
			// split keeps inner empty strings but drops trailing ones, so "A,,B" gives three
			// titles and "A,B," gives two.
			tableTitles = titles.split(",");
		}
		
		String columns = mytld.get(TableConfiguration.COLUMNNAME);
		if(Util.isNotEmpty(columns)){
			this.columnNames = columns.split(",");
		}
		// The count check runs after file and inherited values are merged, so inherited column
		// names must match the file's titles. Three titles with two columns fail.
		if(Util.isNotEmpty(columnNames) && Util.isNotEmpty(tableTitles) 
				&& columnNames.length != tableTitles.length){
			throw new HTMLInitError("表格配置文件"+this.file+"错误：表格标题("+TableConfiguration.TABLETITLE+")跟表格字段("+TableConfiguration.COLUMNNAME+")的个数不相同!");
		}
		
		// getValue receives the current field as its fallback, which is how an omitted key keeps
		// the inherited value.
		tableTitleColor = (String) mytld.getValue(TableConfiguration.TABLETITLECOLOR,tableTitleColor);
		tdHeight = (Integer) mytld.getValue(TableConfiguration.HEIGHT,tdHeight);
		//td_width_per_word已废弃，仅为兼容保留
		td_width_per_word = (Integer) mytld.getValue(TableConfiguration.WIDTH_PER_WORD,td_width_per_word);
		trColor = (String) mytld.getValue(TableConfiguration.TABLE_TR_COLOR,trColor);
		if(tableTitles == null || tableTitles.length == 0){
			throw new HTMLInitError("表格配置文件"+this.file+"错误：没有表格标题("+TableConfiguration.TABLETITLE+")!");
		}
		
	}
	
	@Override
	protected void addBasicTld(TldEntity tldEntity) {
		// The other entity must be a TableEntity, or this cast fails.
		TableEntity tableEntity = (TableEntity) tldEntity;
		// A field is taken only while this entity has none, so values already set here win.
		if(tableTitles==null && tableEntity.getTableTitles() != null){
			// The array is shared with the other entity, not copied.
			tableTitles = tableEntity.getTableTitles();
		}
		// The other entity is read through its getters, which substitute defaults. An unset colour
		// there still arrives as "#EAEAEA" and an unset height as 40.
		if (tableTitleColor == null && Util.isNotEmpty(tableEntity.getTableTitleColor())){
			tableTitleColor = tableEntity.getTableTitleColor();
		}
		if (tdHeight <= 0 && tableEntity.getTdHeight() > 0){
			tdHeight = tableEntity.getTdHeight();
		}
		//td_width_per_word已废弃，仅为兼容保留
		if (td_width_per_word <= 0 && tableEntity.getTd_width_per_word() > 0){
			td_width_per_word = tableEntity.getTd_width_per_word();
		}
		if (columnNames == null && Util.isNotEmpty(tableEntity.getColumnNames())){
			columnNames = tableEntity.getColumnNames();
		}
		if (trColor == null && Util.isNotEmpty(tableEntity.getTrColor())){
			trColor = tableEntity.getTrColor();
		}
	}

	@Override
	protected boolean equalsToBasicTld(String key) {
		// True for exactly the six table keys that initBasicTld reads.
		return key.equals(TableConfiguration.TABLETITLE) || key.equals(TableConfiguration.TABLETITLECOLOR)
				|| key.equals(TableConfiguration.HEIGHT)
				|| key.equals(TableConfiguration.WIDTH_PER_WORD)
				|| key.equals(TableConfiguration.TABLE_TR_COLOR)
				|| key.equals(TableConfiguration.COLUMNNAME);
	}
	
	/**
	 * table配置
	 *
	 */
	public static class TableConfiguration extends TLDConfiguration{
		/**
		 * Key names and defaults for table config entries. The general TLDConfiguration keys are
		 * inherited as well.
		 */
		public static final String TABLETITLE = "tableTitle";
		public static final String COLUMNNAME = "columnName";
		public static final String TABLETITLECOLOR = "tableTitleColor";
		public static final String DEFAULT_TABLETITLECOLOR = "#EAEAEA";
		public static final String HEIGHT = "td_height";
		public static final int DEFAULT_HEIGHT = 40;
		@Deprecated
		public static final String WIDTH_PER_WORD = "td_width_per_word";
		@Deprecated
		public static final int DEFAULT_WIDTH_PER_WORD = 150;
		public static final String TABLE_TR_COLOR = "trColor"; 
		public static final ColorType BACKGROUNDCOLOR_DEFAULT = ColorType.color2;
		
	}

}

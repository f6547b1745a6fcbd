/*
 * Assembles one HTML email from an ordered list of HTMLTLD fragments. Callers add fragments (a
 * table may be folded into an earlier table that Table.equals matches), set shared properties,
 * then call getHTML. getHTML renders every fragment and gathers its errors and warnings. It then
 * wraps the body with a head that inlines the script and CSS file contents, a greeting notice
 * linking to any error or warning sections, and those sections at the end. Error and warning lists
 * come from the ErrorMsg base and are cleared at both the start and the end of each getHTML call.
 */
package com.cyvolio.sendMail.core;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.entity.TLDConfiguration;
import com.yq.tool.util.FileUtil;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HTML extends ErrorMsg
{
    private static final Logger LOG = LoggerUtil.getLOG();
    /**
     * Fragments in render order; non-table content is inserted by position, while tables are
     * appended or merged.
     */
    private final List<HTMLTLD> contents;
    private String basicInfo = "";
    /**
     * Lists obtained from the base class at construction; getHTMLHeader and the closing sections
     * read them to decide what to report.
     */
    private final List<String> errors;
    private final List<String> warns;
    /**
     * Script and CSS paths are sets, so a file requested by several fragments is inlined once;
     * HashSet iteration fixes no order between files.
     */
    private final Set<String> scriptFiles;
    private final Set<String> cssFiles;
    /**
     * Head markup cached by getHTMLHeader; rebuilt by initScriptAndCss only while Util.isEmpty
     * reports it empty.
     */
    private String scriptAndCssStr;
    /**
     * Properties pushed into every fragment at render time through set.
     */
    private final Map<String,Object> dynamicProps;
    /**
     * When true, addTable folds a table into the first matching Table already held instead of
     * adding a new entry.
     */
    private boolean isMerge=false;

    public HTML()
    {
        dynamicProps = new HashMap<String,Object>();
        contents = new LinkedList<HTMLTLD>();
        errors = this.getErrors();
        warns = this.getWarns();
        scriptFiles = new HashSet<String>();
        cssFiles = new HashSet<String>();
    }

    public void setBasicEmailInformation(String basicInfo)
    {
        this.basicInfo = Util.isEmpty(basicInfo) ? "" : basicInfo;
    }

    /**
     * With merging on, the first held Table that Table.equals matches absorbs the new table and
     * the method returns; otherwise, or with no match, the table is appended at the end of
     * contents.
     */
    private void addTable(int index, Table table)
    {
        if (table==null) {return;}
        if (isMerge) //合并相同标题的TLD表格
        {
            for(HTMLTLD h : contents)
            {
                if (h instanceof Table)//有相同标题的表格，合并上去
                {
                    if (Table.equals(table, (Table)h))
                    {
                        ((Table)h).addTable(table);
                        return ;
                    }
                }
            }
        }
        contents.add(table);
    }

    public void addHTMLContents(int startIndex, List<Table> contents) {
        // Here contents is the parameter, which shadows the field; items go to startIndex,
        // startIndex+1 and so on, e.g. startIndex 2 with three non-table items places them at 2, 3
        // and 4.
        for (int i = 0; i < contents.size(); ++i) {
            this.addHTMLContent(startIndex + i, contents.get(i));
        }
    }

    public void addHTMLContents(List<Table> contents) {
        // Starting at the current size puts the list after all existing fragments.
        int startIndex = getIndex();
        this.addHTMLContents(startIndex, contents);
    }

    public void addHTMLContent(int index, HTMLTLD content)
    {
        // An index past the end is clamped so the item is appended; a negative index is not
        // clamped, so LinkedList.add throws IndexOutOfBoundsException.
        if (index>contents.size()) {index = contents.size();}
        // File names are collected before the fragment is stored, so a table that gets merged
        // still contributes its script and CSS files.
        if (Util.isNotEmpty(content.uploadScriptFile()))
            scriptFiles.add(content.uploadScriptFile());
        if (Util.isNotEmpty(content.uploadCSSFile()))
            cssFiles.add(content.uploadCSSFile());
        if (content instanceof Table)
            addTable(index, (Table)content);
        else
            contents.add(index, content);
    }

    public void addHTMLContent(HTMLTLD content)
    {
        addHTMLContent(getIndex(),content);
    }

    /**
     * 设置是否合并相同TLD
     * @param isMerge
     */
    public void setMergeTable(boolean isMerge)
    {
        this.isMerge = isMerge;
    }

    private int getIndex()
    {
        return contents.size();
    }

    public void set(String key, Object value)
    {
        dynamicProps.put(key, value);
    }

    public String getHTML()
    {
        // Clearing first drops errors and warnings left from earlier calls.
        this.clearErrorsAndWarns();//清空上次HTML携带过来的异常信息数据
        StringBuffer body = new StringBuffer();
        for (HTMLTLD htmlContent : contents)
        {
            //从HTML容器中把动态属性一并set到TLD对象Content中去
            for (String key : dynamicProps.keySet())
                htmlContent.set(key, dynamicProps.get(key));
            // Properties are pushed before before() so the fragment already has them while
            // preparing.
            htmlContent.before();
            // A failing fragment is logged and recorded as an error and rendering moves on; its
            // own errors and warnings are still collected and after() still runs.
            try
            {
                body.append(htmlContent.getHTMLContent());
            }
            catch (Exception e)
            {
                LOG.error(htmlContent.getTldName() + " HTML标签出错！", e);
                addError(htmlContent.getTldName() + " HTML标签出错！", e);
            }
            addErrors(htmlContent.getErrors());
            addWarns(htmlContent.getWarns());
            htmlContent.after();
        }
        // The header is built after the body loop so its notice reflects errors raised by the
        // fragments and by initScriptAndCss.
        StringBuffer html = getHTMLHeader();
        setBodyTld(html);
        html.append(body);
        getErrorHtmlMsg(html);
        getWarnHtmlMsg(html);
        setHTMLTail(html);
        // Cleared again so the lists hold nothing once the markup is returned.
        this.clearErrorsAndWarns();
        return html.toString();
    }

    private void initScriptAndCss()
    {
        // Starting with a single space keeps the result non-empty even when no files are
        // registered.
        StringBuilder scriptcss = new StringBuilder(" ");
        if (scriptFiles.size() > 0)
        {
            scriptcss.append("<script type='text/javascript'>");
            for (String file : scriptFiles)
            {
                String f = Configuration.HOMEPATH;
                // A name starting with the separator is appended to HOMEPATH as is; otherwise one
                // is inserted, e.g. with '/' the name js/a.js becomes HOMEPATH + /js/a.js.
                if (file.indexOf(File.separator) == 0)
                {
                    f += file;
                }
                else
                {
                    f += File.separator + file;
                }
                // A file that cannot be read is logged and turned into an error, and the block is
                // still closed.
                try
                {
                    String msg = FileUtil.readFile(f);
                    scriptcss.append(msg);
                }
                catch (IOException e)
                {
                    LOG.error("读取script文件" + f + "出错！", e);
                    addError("读取script文件" + f + "出错！", e);
                }
            }
            scriptcss.append("</script>");
        }
        if (cssFiles.size() > 0)
        {
            scriptcss.append("<style>");
            for (String file : cssFiles)
            {
                String f = Configuration.HOMEPATH;
                if (file.indexOf(File.separator) == 0)
                {
                    f += file;
                }
                else
                {
                    f += File.separator + file;
                }
                try
                {
                    String msg = FileUtil.readFile(f);
                    scriptcss.append(msg);
                }
                catch (IOException e)
                {
                    LOG.error("读取css文件" + f + "出错！", e);
                    addError("读取css文件" + f + "出错！", e);
                }
            }
            scriptcss.append("</style>");
        }
        scriptAndCssStr = scriptcss.toString();
    }

    private StringBuffer getHTMLHeader()
    {
        StringBuffer html = new StringBuffer("<html><head>");
        // Script and CSS are inlined before the notice is built because read failures add errors
        // the notice must mention.
        if (Util.isEmpty(scriptAndCssStr))
            initScriptAndCss();
        html.append(scriptAndCssStr);
        html.append("</head><body>");
        StringBuffer basicMsg = new StringBuffer(this.basicInfo);
        // The notice links to the errorInfo and warnInfo anchors written by getErrorHtmlMsg and
        // getWarnHtmlMsg; which links appear depends on which lists are non-empty.
        if (errors.size() > 0 && warns.size() > 0)
        {
            basicMsg.append("（<font color='green'>注意：该邮件出现了 <a href='#errorInfo' style='font-size:21px'>错误信息</a> 和 <a href='#warnInfo' style='font-size:21px'>警告信息</a> ，请相关开发人员翻到最下面查看，并及时处理！</font>）");
        }
        else if (errors.size() > 0)
        {
            basicMsg.append("（<font color='green'>注意：该邮件出现了 <a href='#errorInfo' style='font-size:21px'>错误信息</a> ，请相关开发人员翻到最下面查看，并及时处理！</font>）");
        }
        else if (warns.size() > 0)
        {
            basicMsg.append("（<font color='green'>注意：该邮件出现了 <a href='#warnInfo' style='font-size:21px'>警告信息</a> ，请相关开发人员翻到最下面查看，并及时处理！</font>）");
        }
        basicMsg.append("</p><BR>");
        html.append(TLDConfiguration.getTldDefaultStyleDiv("Hi all~",
            basicMsg.toString(), TLDConfiguration.ColorType.color1));
        return html;
    }

    private void setBodyTld(StringBuffer html)
    {
        html.append("<body>");
    }

    private void setHTMLTail(StringBuffer html)
    {
        html.append("</body></html>");
    }

    private void getErrorHtmlMsg(StringBuffer html)
    {
        // No section is written without errors, so the errorInfo anchor exists exactly when the
        // notice links to it.
        if (errors.size() == 0)
        {
            return;
        }
        StringBuffer error = new StringBuffer();
        error
            .append("<p id='errorInfo'>&nbsp;&nbsp;&nbsp;&nbsp;非常抱歉，邮件系统出现了致命错误，导致获取邮件信息失败！现将异常错误信息贴出，请相关人员尽快解决这些错误信息！");
        error.append("&nbsp;&nbsp;&nbsp;&nbsp;<font color='")
            .append(Configuration.DEFAULT_ERROR_COLOR).append("'><ol>");
        for (int i = 0; i < errors.size(); ++i)
        {
            error.append("<li>").append(errors.get(i)).append("</li>");
        }
        error.append("</ol></font></p>");
        html.append(TLDConfiguration.getTldDefaultStyleDiv("错误信息：",
            error.toString(), TLDConfiguration.ColorType.color5));
    }

    private void getWarnHtmlMsg(StringBuffer html)
    {
        // Same rule for warnings and the warnInfo anchor.
        if (warns.size() == 0)
        {
            return;
        }
        StringBuffer warn = new StringBuffer();
        warn
            .append("<p id='warnInfo'>&nbsp;&nbsp;&nbsp;&nbsp;请注意，邮件系统出现了警告信息，这些警告不影响本次邮件数据的获取，但可能造成后续的错误，现将异常错误信息贴出，请相关人员尽快注意这些警告信息！<BR>");
        warn.append("&nbsp;&nbsp;&nbsp;&nbsp;<font color='")
            .append(Configuration.DEFAULT_WARN_COLOR).append("'><ol>");
        for (int i = 0; i < warns.size(); ++i)
        {
            warn.append("<li>").append(warns.get(i)).append("</li>");
        }
        warn.append("</ol></font></p>");
        html.append(TLDConfiguration.getTldDefaultStyleDiv("警告信息：",
            warn.toString(), TLDConfiguration.ColorType.color4));
    }

}

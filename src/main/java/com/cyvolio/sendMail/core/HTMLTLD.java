/*
 * Contract for an HTML fragment: HTML pushes properties through set, calls before, getHTMLContent
 * and after, and reads its errors, warnings and script and CSS file names.
 */
package com.cyvolio.sendMail.core;

import com.yq.tool.util.LoggerUtil;

import org.apache.log4j.Logger;

public interface HTMLTLD extends Error {
    Logger LOG = LoggerUtil.getLOG();

    void init() throws Exception;

    void before();

    void set(String key, Object value);

    Object getProperty(String key);

    String getHTMLContent() throws Exception;

    void after();

    void addDataSource(DataSource source);

    void addFilter(Filter filter);

    String getFile();

    String getTldName();

    String uploadCSSFile();

    String uploadScriptFile();
}

/*
 * Resends one named mail for a chosen past time. It checks the arguments and sets
 * Configuration.HOMEPATH, then parses the time. It then initializes an Email from that mail's
 * config file and sends it with the replace date set. Bad input exits with status 1 and a failed
 * send exits with status 2.
 */
package com.cyvolio.sendMail.start;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.core.Email;
import com.yq.tool.util.LoggerUtil;
import com.yq.tool.util.Util;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

public class EmailReplace {
    private static final Logger LOG = LoggerUtil.getRollingFileAndConsoleLOG();


    public static void main(String[] args) {
	// Accepts three or four arguments: mail name, date, an optional time, and home path.
	if (Util.isEmpty(args) || args.length < 3 || args.length > 4) {
	    System.out.println("没有输入要补发的邮件名或补发日期！");
	    System.exit(1);
	}
	LOG.info("请稍后，开始判断参数的可用性！");

	String mail = args[0];
	if (Util.isEmpty(mail)) {
	    System.out.println("邮件名为空，不能完成补发！");
	    System.exit(1);
	}

	String date;
	if (args.length == 3) {
	    date = args[1];
	    File homePath = new File(args[2]);
	    if (!homePath.exists() || homePath.isFile()) {
		System.out.println("系统Home路径错误！！！");
		System.exit(1);
	    }
	    Configuration.HOMEPATH = args[2];
	} else {
	    // With four arguments the date and time are joined by one space, e.g. "yyyy-MM-dd" and
	    // "HH:mm:ss" become "yyyy-MM-dd HH:mm:ss".
	    date = args[1] + " " + args[2];
	    File homePath = new File(args[3]);
	    if (!homePath.exists() || homePath.isFile()) {
		System.out.println("系统Home路径错误！！！");
		System.exit(1);
	    }
	    Configuration.HOMEPATH = args[3];
	}
	if (Util.isEmpty(date)) {
	    System.out.println("日期为空，不能完成补发！");
	    System.exit(1);
	}

	LOG.info("获取到本次补发的邮件的邮件名为：" + args[0] + "，补发日期为：" + date + "，系统检测到的Home路径为：" + Configuration.HOMEPATH);
	Date replaceDate = null;
	try {
	    replaceDate = Util.dateParseComplete(date);
	} catch (ParseException e) {
	    System.out.println("请按标准的日期格式输入日期：yyyy-MM-dd HH:mm:ss，日期格式错误：" + date);
	    System.exit(1);
	}

	// HOMEPATH must already be set here, because the mail's file path is resolved from it.
	String file = Configuration.getEmailFile(mail);
	Email email = new Email();
	try {
	    email.init(file);
	    // The replace date is set after init and before sending, so the send uses it in place of
	    // the current time.
	    email.setReplaceDate(replaceDate);
	    email.sendEmail();
	} catch (Throwable e) {
	    LOG.error(e);
	    System.out.println(mail + "邮件补发失败！这里给出异常信息，具体原因请查看日志：");
	    e.printStackTrace();
	    System.exit(2);
	}
	LOG.info("补发成功！");
    }
}

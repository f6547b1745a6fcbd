/*
 * Tests mails interactively from the console. It takes the home path from the first argument, asks
 * on standard input for an optional environment, then sends either every configured mail or a
 * typed list of mails. Each mail is initialized with the chosen environment and sent right away.
 * The first failure is logged and rethrown, which ends the run and skips any mails not yet sent.
 */
package com.cyvolio.sendMail.start;

import com.cyvolio.sendMail.common.Configuration;
import com.cyvolio.sendMail.core.Email;
import com.cyvolio.sendMail.exception.HTMLInitError;
import com.yq.tool.util.LoggerUtil;

import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class Test {
    private static final Logger LOG = LoggerUtil.getRollingFileAndConsoleLOG();// 系统日志


    public static void main(String[] args) throws Exception {
	if (args == null || args.length == 0) {
	    throw new RuntimeException("参数错误，应指定系统Home路径！");
	}
	Configuration.HOMEPATH = args[0];

	Scanner in = new Scanner(System.in);
	LOG.info("是否指定邮件运行环境（y/n）？");
	String env = in.next();
	// Only an exact "y" selects an environment; any other answer passes null, which the log calls
	// the default environment.
	if (env.equals("y")) {
	    LOG.info("请选择：\n\t1.test\n\t2.beta\n\t其他.run");
	    String en = in.next();
	    if (en.equals("1") || en.equals("test")) {
		env = "test";
	    } else if (en.equals("2") || en.equals("beta")) {
		env = "beta";
	    } else {
		env = "run";
	    }
	    LOG.info("邮件运行环境设置为" + env);
	} else {
	    LOG.info("由于没有指定邮件运行环境，系统将采用默认运行环境！");
	    env = null;
	}

	List<String> mailFiles = Configuration.getAllEmailFiles();
	LOG.info("请选择测试功能：\n\t1.测试所有邮件\n\t2.测试指定邮件\n\t请注意：其他输入则视为退出测试程序！");
	String chose = in.next();
	if (chose.equals("1")) {
	    for (String file : mailFiles) {
		Email email = new Email();
		try {
		    email.init(file, env);
		    email.sendEmail();
		} catch (HTMLInitError e) {
		    // Both catches log and rethrow, so one failing mail stops the loop.
		    LOG.error(e);
		    throw e;
		} catch (Exception e) {
		    LOG.error(e);
		    throw e;
		}
	    }
	} else if (chose.equals("2")) {
	    LOG.info("该邮件系统的所有邮件如下，请选择（多个邮件请以英文“,”隔开，否则将不能进行正常测试！）：\n\t" + Configuration.DEFAULT_MAILCLASSES);
	    String mail = in.next();
	    // Scanner.next stops at whitespace, so the list must be typed without spaces, e.g. "a,b"
	    // rather than "a, b".
	    String[] mails = mail.split(",");
	    for (String m : mails) {
		String file = Configuration.getEmailFile(m);
		Email email = new Email();
		try {
		    email.init(file, env);
		    email.sendEmail();
		} catch (HTMLInitError e) {
		    LOG.error("", e);
		    throw e;
		} catch (Exception e) {
		    LOG.error("", e);
		    throw e;
		}
	    }
	}
    }
}

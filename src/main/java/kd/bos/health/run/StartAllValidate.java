/*
 * Runs a health validation from the command line using five arguments: base url, user id, tenant
 * id, account id and app number. It first posts the tenant and account ids to the upgrade login
 * endpoint and stores the returned access token in a static field. Then it sends a GET request to
 * the validate endpoint for the app with that token as a header and logs every element of the JSON
 * array that comes back. login must succeed before the request, because the request only gets its
 * token there. HTTP and IO exceptions are logged by main rather than thrown on.
 */
package kd.bos.health.run;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartAllValidate {

	private static final Logger logger = LoggerFactory.getLogger(StartAllValidate.class);

	/**
	 * This field starts empty, is written by login and is read by main, and all instances share
	 * it.
	 */
	public static String access_token = "";
	/**
	 * The login and the validation request both go through this one client.
	 */
	private HttpClient client = HttpClientBuilder.create().build();

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	public static void main(String[] args) {
		String url = getArg(args, 0);
		String userid = getArg(args, 1);
		String tenantid = getArg(args, 2);
		String accountid = getArg(args, 3);
		String appNumber = getArg(args, 4);

		StartAllValidate start = new StartAllValidate();
		// For example, appNumber "demo" gives url + "healthvalidate/validate.do?appNumber=demo",
		// and the value is not URL-encoded.
		String startCaseApiUrl = url + "healthvalidate/validate.do?appNumber=" + appNumber;
		HttpGet httpGet = new HttpGet(startCaseApiUrl);
		httpGet.setHeader("Accept-Language", "zh-CN,zh;");
		httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8;");
		try {
			if (start.login(url, userid, tenantid, accountid)) {
				// 登录成功后才有可用的token
				httpGet.addHeader(new BasicHeader("access_token", access_token));
				HttpResponse response = start.client.execute(httpGet);
				response.getStatusLine().getStatusCode();
				byte[] contentByts = EntityUtils.toByteArray(response.getEntity());
				String res = new String(contentByts, UTF_8);
				// The body must be a JSON array, and each element is logged followed by ",\r\n".
				List<Object> resultList = JSON.parseObject(res, ArrayList.class);
				StringBuffer buffer = new StringBuffer();
				for (Object message : resultList) {
					buffer.append(message).append(",\r\n");
				}
				logger.info("the message is\r\n:" + buffer);
			} else
				logger.info("登录失败");
		} catch (ClientProtocolException e) {
			logger.error("客户端协议异常", e);
		} catch (IOException e) {
			logger.error("IOException", e);
		}
	}

	/**
	 * A value that is empty or only whitespace is rejected, and any accepted value is returned
	 * trimmed.
	 */
	private static String getArg(String[] args, int index) {
		String argVal = args[index];
		if (argVal == null || argVal.trim().length() == 0) {
			// The message reports the place of the argument counted from 1.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("第%s个参数值为空",
					"StartAllValidate_2", "bos-healthexamination", new Object[0]), index + 1));
		}
		return argVal.trim();
	}

	public boolean login(String url, String openid, String tenantid, String accountId)
			throws ClientProtocolException, IOException {
		// Sends the header "api: true" and a JSON body of the form {"tenantid":...,
		// "accountId":...}; the openid argument is not sent.
		String addr = url + "api/upgradeLogin.do";
		Map<String, String> header = new HashMap<String, String>();
		header.put("api", "true");
		Map<String, String> params = new HashMap<String, String>();
		params.put("tenantid", tenantid);
		params.put("accountId", accountId);
		String jsEntity = JSON.toJSONString(params);
		HttpResponse response;
		String data = "";

		HttpPost post = new HttpPost(addr);
		try {

			for (Map.Entry<String, String> entry : header.entrySet()) {
				post.setHeader(entry.getKey(), entry.getValue());
			}
			StringEntity se = new StringEntity(jsEntity, ContentType.APPLICATION_JSON);
			// This replaces the Content-Type header with "text/json;", while the body bytes keep
			// the encoding chosen by APPLICATION_JSON.
			se.setContentType("text/json;");
			post.setEntity(se);
			response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				HttpEntity resEntity = response.getEntity();
				Header respHeader = resEntity.getContentEncoding();
				// A gzip or x-gzip body is decompressed and read by getHTMLContent, which joins
				// its lines; any other body is read whole as UTF-8.
				if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue())
						|| "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
					GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
					InputStream in = gzipEntity.getContent();
					data = getHTMLContent(in);
				} else {
					data = EntityUtils.toString(resEntity, UTF_8);
				}
			} else {
				logger.info("!!!!statusCode:" + statusCode);
				// On a non-200 status the body is still read, and any failure while reading it is
				// only logged, which leaves data empty.
				try {
					HttpEntity resEntity = response.getEntity();
					Header respHeader = resEntity.getContentEncoding();
					if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue())
							|| "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
						GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
						InputStream in = gzipEntity.getContent();
						data = getHTMLContent(in);
					} else {
						data = EntityUtils.toString(resEntity, UTF_8);
					}
				} catch (Exception e) {
					logger.info("exception message:" + e.getMessage());
					logger.info("exception StackTrace:" + Arrays.toString(e.getStackTrace()));
				}
			}
			// 响应中含有access_token，只记录长度
			logger.info("data length:" + (data == null ? 0 : data.length()));
			// An empty body is only logged, and parsing below still runs.
			if (null == data || "".equals(data)) {
				logger.error("errorinfo:登录请求返回数据为空，请检查：①参数中url是否正确！②租户管理中心是否配置数据中心！③租户管理中心环境信息与url是否匹配！");
			}
			// The response is expected as {"data":{"access_token":...}}. Reaching the return means
			// a token was stored, and every other outcome leaves the method through an exception.
			Map<?, ?> map = JSON.parseObject(data, HashMap.class);
			Map<?, ?> token = (Map<?, ?>) map.get("data");
			access_token = token.get("access_token").toString();
		} catch (IOException ex) {
			logger.error("登录异常：" + data);
			throw ex;
		} catch (JSONException ex) {
			logger.error("登录时json解析异常：" + data);
			throw ex;
		} finally {
			// Runs on success and on every exception path, releasing the connection held by this
			// request.
			post.releaseConnection();
		}
		return true;
	}

	/**
	 * A read error is logged and the text read so far is returned, so a cut-off body comes back as
	 * a partial string.
	 */
	private static String getHTMLContent(InputStream in) {
		StringBuilder sb = new StringBuilder();
		// Reads as UTF-8 and joins lines without separators, dropping line breaks from the body.
		BufferedReader br = new BufferedReader(new InputStreamReader(in, UTF_8));
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			logger.error("获取htmlcontent异常", e);
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				logger.error("获取htmlcontent异常", e);
			}
		}
		return sb.toString();
	}
}

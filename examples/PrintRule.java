import cn.com.xy.sms.sdk.Iservice.ParseEmail01003002;

import java.nio.charset.StandardCharsets;

/**
 * Prints the parsing rule's JSON text to standard output as UTF-8, whatever the locale.
 * Run after the build: java -cp target/classes examples/PrintRule.java > rule.json
 */
public class PrintRule {
	public static void main(String[] args) {
		byte[] rule = (ParseEmail01003002.getRecerJson() + "\n").getBytes(StandardCharsets.UTF_8);
		System.out.write(rule, 0, rule.length);
		System.out.flush();
	}
}

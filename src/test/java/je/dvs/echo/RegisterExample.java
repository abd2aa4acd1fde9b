package je.dvs.echo;

import org.apache.camel.json.simple.JsonObject;
import org.springframework.boot.SpringApplication;

public class RegisterExample {

	public static void main(String[] args) {
		registerUpdate register = SpringApplication.run(registerUpdate.class).getBean(registerUpdate.class);
		register.environment(args[0]);
		System.out.println("updated: " + register.updateRegister(args[3], "uuid", args[2], args[1]));
		JsonObject query = new JsonObject();
		query.put("mongo_query", "{\"uuid\": \"" + args[2] + "\"}");
		System.out.println("current: " + register.queryRegister(query, args[1]));
		query.put("mongo_query_raw", query.get("mongo_query"));
		System.out.println("history: " + register.queryRegister(query, args[1]));
		System.exit(0);
	}
}

/*
 * A single operation entry point that receives the configuration and a list of string arguments;
 * any failure propagates as an Exception.
 */
package unnamed;

import java.util.List;

interface Operator {
	void operate(Config config,List<String> arglist) throws Exception;
}

/*
 * Stand-in for the device runtime (JANOS): java.util.Json, the runtime's JSON object.
 */
package java.util;

public class Json {
}

/*
 * Marker interface with no methods; Logger keeps a static, reassignable instance of it.
 */
package app.log;

public interface LogSink {

}

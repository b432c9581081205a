// Stand-in of the host platform: the outcome of a service call, here of an import save.
package kd.bos.entity.api;

public class ApiResult {
}

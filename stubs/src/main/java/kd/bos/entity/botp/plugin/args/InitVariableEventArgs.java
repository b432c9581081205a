// Stand-in of the host platform: the arguments of initVariable of a convert plug-in.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}

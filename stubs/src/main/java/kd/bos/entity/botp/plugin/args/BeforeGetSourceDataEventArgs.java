// Stand-in of the host platform: the arguments of beforeGetSourceData of a convert plug-in.
package kd.bos.entity.botp.plugin.args;

public class BeforeGetSourceDataEventArgs {
}

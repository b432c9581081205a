// Stand-in of the host platform: the arguments of afterCreateLink of a convert plug-in.
package kd.bos.entity.botp.plugin.args;

public class AfterCreateLinkEventArgs {
}

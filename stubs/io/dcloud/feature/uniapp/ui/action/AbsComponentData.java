/* Stand-in for DCloud's uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package io.dcloud.feature.uniapp.ui.action;

/** What the page says of a component: here its ref. */
public class AbsComponentData {
    public final String ref;

    public AbsComponentData(String ref) {
        this.ref = ref;
    }
}

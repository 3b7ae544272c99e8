/* Stand-in for DCloud's uni-app SDK (the host runtime, served by no registry): only what the plug-ins use. */
package io.dcloud.feature.uniapp.ui.component;

/** A component's parent in the page. */
public abstract class AbsVContainer {
}

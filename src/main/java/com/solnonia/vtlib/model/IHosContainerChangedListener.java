/*
 * Callback that receives the new algorithm when a container's algorithm changes.
 */
package com.solnonia.vtlib.model;

public interface IHosContainerChangedListener {

    void onAlgorithmChanged(IHosAlgorithm algorithm);
}

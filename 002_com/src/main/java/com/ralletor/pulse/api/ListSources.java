/*
 * Builds an "image.source.list" request, which has no params.
 */
package com.ralletor.pulse.api;

public class ListSources extends JsonRpcCommand {
    public ListSources() {
        super("image.source.list");
    }
}

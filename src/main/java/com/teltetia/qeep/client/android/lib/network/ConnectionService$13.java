package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.rendering.RenderedData;

/**
 * {@link Runnable} to add more messages to the chat-dialog.
 */
class ConnectionService$13 implements java.lang.Runnable {
    final ConnectionService connectionService;
    final String text;
    final RenderedData nextPage;
    final boolean isSnippetOverload;

    ConnectionService$13(ConnectionService connectionService, RenderedData renderedData, String str, boolean z) {
        this.connectionService = connectionService;
        this.nextPage = renderedData;
        this.text = str;
        this.isSnippetOverload = z;
    }

    @Override
    public void run() {
        String script;
        boolean isPullDownSnippet = "before".equals(this.nextPage.getPageSnippet());
        if (isPullDownSnippet) {
            String pullDownToLoadUrl = this.nextPage.getPullDownToLoadUrl();
            this.connectionService.getCurrentRenderedData().setPullDownToLoadUrl(pullDownToLoadUrl);
            boolean noMoreToLoad = pullDownToLoadUrl == null;
            script = "javascript:loadPullDownSnippet('" + this.text + "', '" + String.valueOf(noMoreToLoad) + "')";
            this.connectionService.loadSnippetJS(this.connectionService.context.getWebView(), script, isPullDownSnippet);
        } else if ("afterNoChat".equals(this.nextPage.getPageSnippet())) {
            String pullUpToLoadUrl = this.nextPage.getPullUpToLoadUrl();
            this.connectionService.getCurrentRenderedData().setPullUpToLoadUrl(pullUpToLoadUrl);
            script = "javascript:loadPullUpNoChatSnippet('" + this.text + "');";
            this.connectionService.loadSnippetJS(this.connectionService.context.getWebView(), script, isPullDownSnippet);
        } else {
            if (!this.isSnippetOverload) {
                String addText = "javascript:loadPullUpSnippet('" + this.text + "');";
                String scrollToEndJS = this.connectionService.getContext().isWebViewNearBottom(0) ? "scrollToEnd()" : "";
                this.connectionService.loadSnippetJS(this.connectionService.context.getWebView(), addText + scrollToEndJS, isPullDownSnippet);
            }
            // show hint unless it is an own message or the webView is scrolled down
            if (!this.nextPage.isMyOwnChatMessage()
                    && (!this.connectionService.context.isWebViewNearBottom(0) || this.connectionService.getCurrentRenderedData().isSnippetOverload())) {
                this.connectionService.context.showNewMessageHint();
            }
        }
        this.connectionService.context.removeDialog(0);
    }
}

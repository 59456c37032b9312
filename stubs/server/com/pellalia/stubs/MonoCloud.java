// Local replacement for the Mono cloud's web side (cloud.example, mono-cloud.example): /gwtRequest runs the app's
// RequestFactory calls against com.pellalia.MonoService with the served requestfactory-server; /img/* are placeholder
// logos; /webimage.html is the image gallery page MonoWebImageActivity loads (it reads the app's "Android" interface).
package com.pellalia.stubs;

import com.google.web.bindery.requestfactory.server.ServiceLayer;
import com.google.web.bindery.requestfactory.server.SimpleRequestProcessor;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MonoCloud implements Service {
    /** Quiet: without a bean validator (none is needed) the service layer logs a stack trace at start. */
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(ServiceLayer.class.getName());
    static { LOG.setLevel(java.util.logging.Level.WARNING); }
    private static final SimpleRequestProcessor RF = new SimpleRequestProcessor(ServiceLayer.create());
    static final String GALLERY = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><style>"
            + "body{margin:0;background:#111;color:#eee;font-family:sans-serif;text-align:center}#main{max-width:100%;max-height:75vh}"
            + "#thumbs img{width:56px;height:56px;margin:2px;border:2px solid #111}#thumbs img.on{border-color:#4af}"
            + "button{font-size:18px;margin:6px;padding:6px 14px}</style></head><body>"
            + "<img id=\"main\"><div><button onclick=\"go(pos-1)\">Prev</button><button onclick=\"full()\">Full</button>"
            + "<button onclick=\"go(pos+1)\">Next</button></div><div id=\"thumbs\"></div><script>"
            + "var list=JSON.parse(Android.getImageURLs()),pos=0,isFull=false;"
            + "list.forEach(function(x,i){var t=document.createElement('img');t.src=x.thumb||x.image;t.onclick=function(){go(i)};"
            + "document.getElementById('thumbs').appendChild(t)});"
            + "function go(i){if(!list.length)return;pos=(i+list.length)%list.length;document.getElementById('main').src=list[pos].image||list[pos].thumb;"
            + "var t=document.getElementById('thumbs').children;for(var k=0;k<t.length;k++)t[k].className=k==pos?'on':'';"
            + "Android.itemSelected(pos,list[pos].image)}"
            + "function full(){isFull=!isFull;document.getElementById('thumbs').style.display=isFull?'none':'';Android.setFullScreenStatus(isFull)}"
            + "go(0);</script></body></html>";

    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.equals("/gwtRequest") && method.equals("POST"))
            return Reply.json(RF.process(new String(body, StandardCharsets.UTF_8)));
        if (path.startsWith("/img/") && path.endsWith(".png")) return Streaming.art("/art/logo/" + path.substring(5));
        if (path.equals("/webimage.html")) return Reply.html(GALLERY);
        return null;
    }
}

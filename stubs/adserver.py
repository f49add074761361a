#!/usr/bin/env python3
"""Stand-in for the ad service that ext 196 calls (GameCore.initAds, showAd, showTextAds, openAd).

Not the real service: a plain local server that answers those requests from a small file of ads
(stubs/ads.json: the mode and a list of ads, each a text and a link). Every request carries n, a and b
(a and b are the values of ext 196/0). Replies are JSON on one line, as JsonObject reads them:
  GET /init   -> {"mode": M}
  GET /ad     -> {"ad": {"text": T, "link": L}}               ad n, counted round the list
  GET /ads    -> {"ads": {"0": {"text": T}, "1": ...}}         the first n ads
  GET /click  -> 302 to the link of ad n
Usage: python3 stubs/adserver.py [port] [ads file]    (port 8765, on localhost, by default)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
ADS = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'ads.json')))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        n = int(parse_qs(url.query).get('n', ['0'])[0])
        ads = ADS['ads']
        if url.path == '/click':
            self.send_response(302)
            self.send_header('Location', ads[n % len(ads)]['link'])
            self.send_header('Content-Length', '0')
            self.end_headers()
            return
        if url.path == '/init':
            reply = {'mode': ADS['mode']}
        elif url.path == '/ad':
            reply = {'ad': ads[n % len(ads)]}
        elif url.path == '/ads':
            reply = {'ads': {str(i): {'text': ad['text']} for i, ad in enumerate(ads[:n])}}
        else:
            self.send_error(404)
            return
        body = json.dumps(reply, separators=(',', ':')).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(('localhost', PORT), Handler).serve_forever()

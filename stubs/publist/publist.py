#!/usr/bin/env python3
"""Stand-in for the public Mumble server list (https://publist.mumble.info/v1/list), which can't be
reached here.

Serves GET /v1/list in the list's XML, <servers><server name ca continent_code country country_code
ip port region url/>...</servers>, made from the servers it is given. Each argument is a server, or a
file of servers one a line, as comma-separated fields (CSV quoting):
name,ip,port,country,country_code,continent_code,region,url,ca (the fields after port may be left out;
ca is 1 or 0).

    python3 stubs/publist/publist.py [--port 8080] SERVER_OR_FILE...

PublicServerFetcher("http://127.0.0.1:8080/v1/list") then reads it.
"""
import argparse
import csv
import http.server
import os
from xml.sax.saxutils import quoteattr

FIELDS = ["name", "ip", "port", "country", "country_code", "continent_code", "region", "url", "ca"]
ATTRIBUTE_ORDER = ["name", "ca", "continent_code", "country", "country_code", "ip", "port", "region", "url"]


def read_servers(sources):
    lines = []
    for source in sources:
        if os.path.isfile(source):
            with open(source, encoding="utf-8") as f:
                lines += [line for line in f if line.strip()]
        else:
            lines.append(source)
    return [dict(zip(FIELDS, row)) for row in csv.reader(lines)]


def list_xml(servers):
    rows = ["<server %s/>" % " ".join(f"{key}={quoteattr(server.get(key, '0' if key == 'ca' else ''))}"
                                      for key in ATTRIBUTE_ORDER)
            for server in servers]
    return '<?xml version="1.0" encoding="UTF-8"?>\n<servers>\n' + "\n".join(rows) + "\n</servers>\n"


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the public Mumble server list.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("servers", nargs="+", help="name,ip,port[,country,country_code,continent_code,region,url,ca] or a file of such lines")
    args = parser.parse_args()
    body = list_xml(read_servers(args.servers)).encode("utf-8")

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path != "/v1/list":
                self.send_error(404)
                return
            self.send_response(200)
            self.send_header("Content-Type", "text/xml; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()

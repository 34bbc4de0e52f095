#!/usr/bin/env python3
"""Stand-in for an OData V4 service, for trying and testing the server's OData protocol.

It is not a real OData service: python3's standard library only, serving the entity sets of one
data file (see odata_data.json) read-only. It answers the requests the OData protocol makes:
  GET <root>            the service document (JSON), with the header OData-Version: 4.0
  GET <root>/$metadata  the CSDL (XML) built from the data's declared types
  GET <root>/<Set>      the set's entities (JSON), a page at a time; @odata.nextLink
                        ($skiptoken=<offset>) points at the next page
with HTTP Basic authentication (401 on wrong credentials) when --user is given.

  python3 stubs/odata_service.py [--port N] [--page-size N] [--user U --password P] [data.json]

It prints "OData stand-in listening on http://localhost:N/odata" once it serves.
"""
import argparse
import base64
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import quoteattr

ROOT = "/odata"
JSON = "application/json;odata.metadata=minimal"


def facets(spec):
    """A property's declaration: a type name, or an object with its type and facets."""
    return spec if isinstance(spec, dict) else {"type": spec}


def property_xml(name, spec):
    spec = facets(spec)
    attrs = " Name=%s Type=%s" % (quoteattr(name), quoteattr(spec["type"]))
    if spec.get("nullable") is False:
        attrs += ' Nullable="false"'
    for facet, attr in (("maxLength", "MaxLength"), ("precision", "Precision"), ("scale", "Scale")):
        if facet in spec:
            attrs += " %s=\"%d\"" % (attr, spec[facet])
    return "<Property%s/>" % attrs


def csdl(data):
    ns = data["namespace"]
    parts = ['<?xml version="1.0" encoding="utf-8"?>',
             '<edmx:Edmx xmlns:edmx="http://docs.oasis-open.org/odata/ns/edmx" Version="4.0">',
             "<edmx:DataServices>",
             '<Schema xmlns="http://docs.oasis-open.org/odata/ns/edm" Namespace=%s>' % quoteattr(ns)]
    for name, props in data.get("complexTypes", {}).items():
        parts.append("<ComplexType Name=%s>" % quoteattr(name))
        parts.extend(property_xml(p, spec) for p, spec in props.items())
        parts.append("</ComplexType>")
    for entity_set in data["entitySets"].values():
        parts.append("<EntityType Name=%s>" % quoteattr(entity_set["entityType"]))
        parts.append("<Key><PropertyRef Name=%s/></Key>" % quoteattr(entity_set["key"]))
        parts.extend(property_xml(p, spec) for p, spec in entity_set["properties"].items())
        parts.append("</EntityType>")
    parts.append('<EntityContainer Name="Container">')
    for name, entity_set in data["entitySets"].items():
        parts.append("<EntitySet Name=%s EntityType=%s/>" % (quoteattr(name), quoteattr(ns + "." + entity_set["entityType"])))
    parts.extend(["</EntityContainer>", "</Schema>", "</edmx:DataServices>", "</edmx:Edmx>"])
    return "\n".join(parts)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, content_type, body, headers=()):
        payload = body.encode("utf-8")
        self.send_response(status)
        self.send_header("OData-Version", "4.0")
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(payload)

    def error(self, status, message, headers=()):
        self.send(status, JSON, json.dumps({"error": {"code": str(status), "message": message}}), headers)

    def authorized(self):
        user = self.server.options.user
        if user is None:
            return True
        expected = "%s:%s" % (user, self.server.options.password or "")
        header = self.headers.get("Authorization", "")
        if header.startswith("Basic "):
            try:
                return base64.b64decode(header[6:]).decode("utf-8") == expected
            except ValueError:
                return False
        return False

    def do_GET(self):
        if not self.authorized():
            self.error(401, "Wrong user name or password.", [("WWW-Authenticate", 'Basic realm="odata"')])
            return
        url = urlsplit(self.path)
        path = "/" + "/".join(part for part in url.path.split("/") if part)
        base = "http://%s%s" % (self.headers.get("Host", "localhost"), ROOT)
        data = self.server.data
        if path == ROOT:
            sets = [{"name": n, "kind": "EntitySet", "url": n} for n in data["entitySets"]]
            self.send(200, JSON, json.dumps({"@odata.context": base + "/$metadata", "value": sets}))
        elif path == ROOT + "/$metadata":
            self.send(200, "application/xml", csdl(data))
        elif path.startswith(ROOT + "/") and path[len(ROOT) + 1:] in data["entitySets"]:
            name = path[len(ROOT) + 1:]
            rows = data["entitySets"][name]["rows"]
            try:
                offset = int(parse_qs(url.query).get("$skiptoken", ["0"])[0])
            except ValueError:
                self.error(400, "Bad $skiptoken.")
                return
            end = offset + self.server.options.page_size
            page = {"@odata.context": "%s/$metadata#%s" % (base, name), "value": rows[offset:end]}
            if end < len(rows):
                page["@odata.nextLink"] = "%s/%s?$skiptoken=%d" % (base, name, end)
            self.send(200, JSON, json.dumps(page))
        else:
            self.error(404, "No resource at %s." % url.path)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for an OData V4 service.")
    parser.add_argument("data", nargs="?", default=os.path.join(os.path.dirname(__file__), "odata_data.json"))
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--page-size", type=int, default=3)
    parser.add_argument("--user")
    parser.add_argument("--password")
    options = parser.parse_args()
    with open(options.data, encoding="utf-8") as f:
        data = json.load(f)
    server = ThreadingHTTPServer(("localhost", options.port), Handler)
    server.data = data
    server.options = options
    print("OData stand-in listening on http://localhost:%d%s" % (server.server_address[1], ROOT), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())

#!/usr/bin/env python3
"""Stand-in for the office application (WPS, WPP, ET), which cannot be had here.

Started the way KRpcClientImpl.getApplication starts the office: it serves the RPC on a free
loopback port, prints "<port> <application node path>" as its first line, and sends its events
to the port given by -krpcport. It keeps a small object model: Application (Name, Documents,
ActiveDocument, Quit), Documents (Count, Add, Item) and Document (Name, Close), with the events
DocumentNew and DocumentBeforeClose. The Name of the application is the file name it was started
under. It ends when Quit is called or when its standard input closes (its parent is gone).
"""
import http.client, http.server, itertools, os, sys, threading, time
import xml.etree.ElementTree as ET

EMPTY, I4, R4, R8, BSTR, DISPATCH, BOOL, UNKNOWN, UI4, ARRAY, BYREF = 0, 3, 4, 5, 8, 9, 11, 13, 19, 0x200C, 0x4000
DISP_E_MEMBERNOTFOUND, DISP_E_EXCEPTION, E_NOINTERFACE = -2147352573, -2147352567, -2147467262
IIDS = {'Application': '{00020970-0000-0000-C000-000000000046}',
        'Documents': '{0002096C-0000-0000-C000-000000000046}',
        'Document': '{0002096B-0000-0000-C000-000000000046}'}
EVENTS_IID = '{00020A01-0000-0000-C000-000000000046}'
DOCUMENT_BEFORE_CLOSE, DOCUMENT_NEW = 6, 9


class Fault(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Obj:
    def __init__(self, kind, path, name=None):
        self.kind, self.path, self.name = kind, path, name
        objects[path] = self


objects, documents, registered = {}, [], set()
root = '/%d' % os.getpid()
app = Obj('Application', root + '/Application', os.path.basename(sys.argv[0]))
docs_obj = Obj('Documents', root + '/Documents')
state = {'active': None, 'client': int(sys.argv[sys.argv.index('-krpcport') + 1])}
doc_ids = itertools.count(1)


def parse(el):
    """<VARIANT><vtN>...</vtN></VARIANT> as [N, value]"""
    vt_el = el[0]
    vt = int(vt_el.tag[2:])
    base, text = vt & ~BYREF, (vt_el.text or '').strip()
    if base == ARRAY:
        return [vt, [parse(c) for c in vt_el]]
    if base == BOOL:
        return [vt, text == '1']
    if base in (R4, R8):
        return [vt, float(text)]
    if base in (BSTR, DISPATCH, UNKNOWN):
        return [vt, text]
    return [vt, None if base == EMPTY else int(text)]


def write(parent, var):
    vt, val = var
    el = ET.SubElement(ET.SubElement(parent, 'VARIANT'), 'vt%d' % vt)
    if vt & ~BYREF == ARRAY:
        for v in val:
            write(el, v)
    elif vt & ~BYREF == BOOL:
        el.text = '1' if val else '0'
    elif val is not None:
        el.text = str(val)


def message(kind, method, params, result=True):
    top = ET.Element(kind)
    ET.SubElement(top, 'methodName').text = method
    if result:
        ET.SubElement(top, 'result').text = '0'
    ps = ET.SubElement(top, 'params')
    for p in params:
        write(ps, p)
    return ET.tostring(top)


def fault(code, text):
    top = ET.Element('response')
    struct = ET.SubElement(ET.SubElement(ET.SubElement(top, 'fault'), 'value'), 'struct')
    for name, kind, value in (('faultCode', 'int', code), ('faultString', 'string', text)):
        member = ET.SubElement(struct, 'member')
        ET.SubElement(member, 'name').text = name
        ET.SubElement(ET.SubElement(member, 'value'), kind).text = str(value)
    return ET.tostring(top)


def dispatch(obj, iid=None):
    return [DISPATCH, '%s|%s' % (obj.path, (iid or IIDS[obj.kind]).lower())]


def target(var):
    obj = objects.get(var[1].split('|')[0]) if var[0] & ~BYREF == DISPATCH else None
    if obj is None or obj.kind != 'Document' or obj not in documents:
        raise Fault(DISP_E_EXCEPTION, 'not an open document')
    return obj


def headers(msg_id, kind, stack, length):
    return {'content-type': 'text/xml; charset=utf-8', 'requestTime': str(int(time.time() * 1000)), 'messageID': str(msg_id),
            'socketType': kind, 'rpcStackCount': str(stack), 'Content-Length': str(length)}


event_ids = itertools.count(1)


def fire(dispid, args, stack):
    """Sends an event on the application node when it is registered; returns its arguments as the
    client sent them back. Positional arguments go in reverse order, as COM sends them."""
    if (app.path, EVENTS_IID, dispid) not in registered:
        return args
    dispparams = [ARRAY, [[ARRAY, args[::-1]], [ARRAY, []], [UI4, len(args)], [UI4, 0]]]
    params = [[I4, dispid], [BSTR, EVENTS_IID], [EMPTY, None], [EMPTY, None], dispparams] + [[EMPTY, None]] * 4
    body = message('request', 'Invoke', params, result=False)
    conn = http.client.HTTPConnection('localhost', state['client'])
    conn.request('POST', app.path, body, headers(next(event_ids), 'EVENT', stack + 1, len(body)))
    reply = ET.fromstring(conn.getresponse().read())
    conn.close()
    if reply.find('fault') is not None:
        print('event %d failed: %s' % (dispid, ET.tostring(reply, encoding='unicode')), file=sys.stderr)
        return args
    return parse(reply.find('params')[0])[1][0][1][::-1]


def invoke(obj, member, args, stack):
    key = (obj.kind, member.lower(), len(args))
    if key in (('Application', 'name', 0), ('Document', 'name', 0)):
        return [BSTR, obj.name]
    if key == ('Application', 'documents', 0):
        return dispatch(docs_obj)
    if key == ('Application', 'activedocument', 0):
        return dispatch(state['active']) if state['active'] else [EMPTY, None]
    if key == ('Application', 'activedocument', 1):
        state['active'] = target(args[0])
        return [EMPTY, None]
    if key == ('Documents', 'count', 0):
        return [I4, len(documents)]
    if key == ('Documents', 'add', 1):
        doc = Obj('Document', '%s/Document/%d' % (root, next(doc_ids)), args[0][1])
        documents.append(doc)
        state['active'] = doc
        fire(DOCUMENT_NEW, [dispatch(doc)], stack)
        return dispatch(doc)
    if key == ('Documents', 'item', 1):
        index = args[0][1]
        if not 1 <= index <= len(documents):
            raise Fault(DISP_E_EXCEPTION, 'no document %d' % index)
        return dispatch(documents[index - 1])
    if key == ('Document', 'close', 0):
        if obj not in documents:
            raise Fault(DISP_E_EXCEPTION, 'document %s is closed' % obj.name)
        cancel = fire(DOCUMENT_BEFORE_CLOSE, [dispatch(obj), [BOOL | BYREF, False]], stack)[1][1]
        if not cancel:
            documents.remove(obj)
            if state['active'] is obj:
                state['active'] = documents[-1] if documents else None
        return [EMPTY, None]
    if member.lower() == 'queryinterface' and len(args) == 1:
        if args[0][1].upper() != IIDS[obj.kind]:
            raise Fault(E_NOINTERFACE, 'no interface %s on %s' % (args[0][1], obj.kind))
        return dispatch(obj, args[0][1])
    raise Fault(DISP_E_MEMBERNOTFOUND, 'unknown member %s of %s' % (member, obj.kind))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        request = ET.fromstring(self.rfile.read(int(self.headers['Content-Length'])))
        method = request.findtext('methodName')
        params = [parse(v) for v in request.find('params')]
        stack = int(self.headers.get('rpcStackCount', 0))
        quitting = False
        try:
            obj = objects.get(self.path)
            if obj is None:
                raise Fault(DISP_E_EXCEPTION, 'unknown node ' + self.path)
            result = [EMPTY, None]
            if method == 'Invoke':
                quitting = obj is app and params[0][1].lower() == 'quit'
                if not quitting:
                    result = invoke(obj, params[0][1], params[4][1][0][1], stack)
            elif method == 'RegisterEvent':
                registered.add((obj.path, params[1][1].upper(), params[0][1]))
            elif method == 'UnRegisterEvent':
                registered.discard((obj.path, params[1][1].upper(), params[0][1]))
            else:
                raise Fault(DISP_E_MEMBERNOTFOUND, 'unknown method ' + str(method))
            body = message('response', method, [params[4], result] + [[EMPTY, None]] * 3)
        except Fault as f:
            body = fault(f.code, str(f))
        except Exception as e:
            body = fault(DISP_E_EXCEPTION, repr(e))
        self.send_response(200)
        for name, value in headers(self.headers.get('messageID', '0'), 'METHOD', stack, len(body)).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)
        self.wfile.flush()
        if quitting:
            os._exit(0)

    def log_message(self, *args):
        pass


def watch_parent():
    sys.stdin.read()
    os._exit(0)


server = http.server.ThreadingHTTPServer(('localhost', 0), Handler)
print(server.server_address[1], app.path, flush=True)
threading.Thread(target=watch_parent, daemon=True).start()
server.serve_forever()

// Stand-in for the host platform: the small expression evaluator behind select items, DataSet fields and filters.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/** case when/then/else/end, or, and, comparisons, is [not] null, '*', 'text', numbers, ? parameters, fields. */
public final class Expr {
    private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<=|>=|!=|<>|\\S)");
    private static final Pattern ALIAS = Pattern.compile("(?is)(.+?)\\s+as\\s+(\\w+)");
    private static final Set<String> OPS = Set.of("=", "!=", "<>", "<", ">", "<=", ">=");
    private final List<String> toks = new ArrayList<>();
    private final Function<String, Object> field;
    private final Object[] params;
    private int pos;
    private int param;

    private Expr(String text, Function<String, Object> field, Object[] params) {
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            toks.add(m.group(1));
        }
        this.field = field;
        this.params = params;
    }

    public static Object eval(String text, Function<String, Object> field, Object... params) {
        Expr e = new Expr(text, field, params);
        Object v = e.or();
        if (e.pos < e.toks.size()) {
            throw new IllegalArgumentException("unexpected '" + e.toks.get(e.pos) + "' in: " + text);
        }
        return v;
    }

    /** A select item as {key, expression}: "expr as alias", or the item's own text. */
    public static String[] item(String item) {
        Matcher m = ALIAS.matcher(item.trim());
        return m.matches() ? new String[]{m.group(2), m.group(1)} : new String[]{item.trim(), item.trim()};
    }

    private boolean accept(String s) {
        if (pos < toks.size() && toks.get(pos).equalsIgnoreCase(s)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw new IllegalArgumentException("expected " + s + " at token " + pos + " of " + toks);
        }
    }

    private Object or() {
        Object l = and();
        while (accept("or")) {
            boolean r = bool(and());
            l = bool(l) || r;
        }
        return l;
    }

    private Object and() {
        Object l = cmp();
        while (accept("and")) {
            boolean r = bool(cmp());
            l = bool(l) && r;
        }
        return l;
    }

    private Object cmp() {
        Object l = mul();
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return (l == null) != not;
        }
        if (pos < toks.size() && OPS.contains(toks.get(pos))) {
            String op = toks.get(pos++);
            return compare(l, op, mul());
        }
        return l;
    }

    /**
     * Only * is evaluated in this stub: an expression with +, - or / stops at the unknown token
     * and eval throws "unexpected", while the platform's DataSet expressions accept those
     * operators as well.
     */
    private Object mul() {
        Object l = atom();
        while (accept("*")) {
            BigDecimal a = dec(l);
            BigDecimal b = dec(atom());
            l = a == null || b == null ? null : a.multiply(b);
        }
        return l;
    }

    private Object atom() {
        String t = toks.get(pos++);
        if (t.equals("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (t.equalsIgnoreCase("case")) {
            Object v = null;
            boolean done = false;
            while (accept("when")) {
                boolean c = bool(or());
                expect("then");
                Object r = or();
                if (!done && c) {
                    v = r;
                    done = true;
                }
            }
            if (accept("else")) {
                Object r = or();
                v = done ? v : r;
            }
            expect("end");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if (t.equals("?")) {
            return params[param++];
        }
        return t.equalsIgnoreCase("null") ? null : field.apply(t);
    }

    /** Compares as a filter does; a null field only satisfies !=, <>, not in and is null. */
    public static boolean compare(Object a, String cp, Object b) {
        switch (cp.trim().toLowerCase()) {
            case "is null":
                return a == null;
            case "is not null":
                return a != null;
            case "in":
                return in(a, b);
            case "not in":
                return !in(a, b);
            case "like":
                return a != null && b != null && a.toString().matches(
                        Pattern.quote(b.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "!=":
            case "<>":
                return a == null || b == null ? a != b : cmp(a, b) != 0;
            default:
        }
        if (a == null || b == null) {
            return false;
        }
        int c = cmp(a, b);
        switch (cp.trim()) {
            case "=":
                return c == 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static boolean in(Object a, Object b) {
        Collection<?> c = b instanceof Collection ? (Collection<?>) b
                : b instanceof Object[] ? Arrays.asList((Object[]) b) : Collections.singletonList(b);
        return c.stream().anyMatch(e -> compare(a, "=", e));
    }

    /** Orders values: nulls first; numbers across types; references by id; enum constants by toString(). */
    public static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return dec(a).compareTo(dec(b));
            } catch (RuntimeException e) {
                // not a number on one side: compare as text
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Enum ? v.toString() : v;
    }

    /** Numbers, numeric text and booleans as BigDecimal; null and blank text give null. */
    public static BigDecimal dec(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }
}

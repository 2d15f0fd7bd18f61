package com.treestar.fensaza.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.treestar.lib.xml.SElement;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Stand-in of the host's algebraic derived parameter: the element's "formula" computed for each
 * event. The formula holds numbers, + - * / ^, parentheses, log (base 10), ln, exp, sqrt, abs and
 * the parameters as {@code <Param name="NAME"/>}.
 */
public class AlgebraicParameter extends DerivedParameter {

	private static final Pattern PARAM = Pattern.compile("<Param\\s+name\\s*=\\s*\"([^\"]*)\"\\s*/>");

	/**
	 * Makes the parameter described by the element.
	 */
	public AlgebraicParameter(String name, SElement element) {
		super(name, element);
	}

	/**
	 * Returns the formula.
	 */
	public String getFormula() {
		return fElement == null ? "" : fElement.getString("formula");
	}

	@Override
	public double[] compute(Sample sample) {
		List<GParameter> params = new ArrayList<>();
		StringBuffer expr = new StringBuffer();
		Matcher m = PARAM.matcher(getFormula());
		while (m.find()) {
			GParameter p = sample.getParameter(m.group(1));
			if (p == null) {
				throw new IllegalArgumentException("No parameter " + m.group(1) + " in " + sample.getName());
			}
			if (!params.contains(p)) {
				params.add(p);
			}
			m.appendReplacement(expr, "p" + params.indexOf(p));
		}
		m.appendTail(expr);
		String formula = expr.toString().replaceAll("\\blog\\(", "log10(").replaceAll("\\bln\\(", "log(");
		ExpressionBuilder builder = new ExpressionBuilder(formula);
		for (int i = 0; i < params.size(); i++) {
			builder.variable("p" + i);
		}
		Expression e = builder.build();
		double[] values = new double[sample.getTotal()];
		for (int event = 0; event < values.length; event++) {
			for (int i = 0; i < params.size(); i++) {
				e.setVariable("p" + i, params.get(i).getValue(event));
			}
			try {
				values[event] = e.evaluate();
			} catch (ArithmeticException ex) {
				values[event] = Double.NaN;
			}
		}
		return values;
	}

	@Override
	public String toString() {
		return getFormula();
	}
}

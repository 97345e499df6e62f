/*
 * Applies one fixed arithmetic, comparison or rounding step to a numeric value carried in a
 * ConverterResult, using a constant operand chosen when the rule is built. The static factories
 * and constructors parse the operand into a BigDecimal under the inherited CONTEXT and store the
 * chosen CalculationOperation. Both fields are final, so a rule's operation and constant do not
 * change after construction. evaluate0 first checks through ruleApplies and isNumberAsString that
 * the value is numeric, then parses it the same way and runs the switch on fOperation. It then
 * formats the result, or rejects it, according to the precision settings. getSerializableFields
 * exposes the type, operation and constant as strings.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.ExcessiveNumericalPrecisionException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.Validate;

@AdapterRuleId(id = "5e24e390b73010101099e781de11a978")
public class CalculationAdapterRule extends AdapterRule

    implements IFlowAdapterRule {
   /**
    * Every instance reports CALCULATION; getRuleType and getSerializableFields both read this
    * field.
    */
   private final AdapterRuleType fAdapterRuleType = AdapterRuleType.CALCULATION;
   /**
    * Operand of the operation. For FLOOR, CEILING, ROUND_DOWN and ROUND_UP its int part is a
    * decimal scale, and for ROUND it is a count of significant digits. For ABSOLUTE_VALUE and
    * SQUARE_ROOT it is not read.
    */
   private final BigDecimal fConstantValue;
   private final CalculationOperation fOperation;
   public static final String OPERATION_TYPE = "operation_type";
   public static final String NUMBER_OF_DIGITS = "number_of_digits";

   /**
    * The public String constructor maps an operation name with valueOf, so that text must equal a
    * constant name here exactly, e.g. "DIVIDE_BY".
    */
   public enum CalculationOperation {
      ADD,
      SUBTRACT,
      MULTIPLY,
      DIVIDE_BY,
      DIVIDE_INTO,
      MIN,
      MAX,
      FLOOR,
      CEILING,
      ROUND_DOWN,
      ROUND_UP,
      ABSOLUTE_VALUE,
      SQUARE_ROOT,
      ROUND;
   }

   /**
    * Leaves the operation and constant null, so an instance built this way carries no calculation.
    */
   CalculationAdapterRule() {
      fConstantValue = null;
      fOperation = null;
   }

   //
   // Constructor helper methods
   //

   public static CalculationAdapterRule createAdditionAdapterRule(String name, String operand) {
      // Each factory comes in a String and a Number form. The two-argument ones pass null as the
      // id to the base constructor.
      return new CalculationAdapterRule(name, CalculationOperation.ADD, operand, null);
   }

   public static CalculationAdapterRule createAdditionAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.ADD, operand, null);
   }

   public static CalculationAdapterRule createSubtractionAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.SUBTRACT, operand, null);
   }

   public static CalculationAdapterRule createSubtractionAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.SUBTRACT, operand, null);
   }

   public static CalculationAdapterRule createMultiplicationAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.MULTIPLY, operand, null);
   }

   public static CalculationAdapterRule createMultiplicationAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.MULTIPLY, operand, null);
   }

   public static CalculationAdapterRule createDivisionByAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_BY, operand, null);
   }

   public static CalculationAdapterRule createDivisionByAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_BY, operand, null);
   }

   public static CalculationAdapterRule createDivisionIntoAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_INTO, operand, null);
   }

   public static CalculationAdapterRule createDivisionIntoAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_INTO, operand, null);
   }

   public static CalculationAdapterRule createMinimumAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.MIN, operand, null);
   }

   public static CalculationAdapterRule createMinimumAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.MIN, operand, null);
   }

   public static CalculationAdapterRule createMaximumAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.MAX, operand, null);
   }

   public static CalculationAdapterRule createMaximumAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.MAX, operand, null);
   }

   public static CalculationAdapterRule createFloorAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.FLOOR, operand, null);
   }

   public static CalculationAdapterRule createFloorAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.FLOOR, operand, null);
   }

   public static CalculationAdapterRule createCeilingAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.CEILING, operand, null);
   }

   public static CalculationAdapterRule createCeilingAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.CEILING, operand, null);
   }

   public static CalculationAdapterRule createRoundDownAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.ROUND_DOWN, operand, null);
   }

   public static CalculationAdapterRule createRoundDownAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.ROUND_DOWN, operand, null);
   }

   public static CalculationAdapterRule createRoundUpAdapterRule(String name, String operand) {
      return new CalculationAdapterRule(name, CalculationOperation.ROUND_UP, operand, null);
   }

   public static CalculationAdapterRule createRoundUpAdapterRule(String name, Number operand) {
      return new CalculationAdapterRule(name, CalculationOperation.ROUND_UP, operand, null);
   }
   
   /**
    * These three-argument factories behave like the ones above but forward the given id.
    */
   public static CalculationAdapterRule createAdditionAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.ADD, operand, id);
   }

   public static CalculationAdapterRule createAdditionAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.ADD, operand, id);
   }

   public static CalculationAdapterRule createSubtractionAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.SUBTRACT, operand, id);
   }

   public static CalculationAdapterRule createSubtractionAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.SUBTRACT, operand, id);
   }

   public static CalculationAdapterRule createMultiplicationAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.MULTIPLY, operand, id);
   }

   public static CalculationAdapterRule createMultiplicationAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.MULTIPLY, operand, id);
   }

   public static CalculationAdapterRule createDivisionByAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_BY, operand, id);
   }

   public static CalculationAdapterRule createDivisionByAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_BY, operand, id);
   }

   public static CalculationAdapterRule createDivisionIntoAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_INTO, operand, id);
   }

   public static CalculationAdapterRule createDivisionIntoAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.DIVIDE_INTO, operand, id);
   }

   public static CalculationAdapterRule createMinimumAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.MIN, operand, id);
   }

   public static CalculationAdapterRule createMinimumAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.MIN, operand, id);
   }

   public static CalculationAdapterRule createMaximumAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.MAX, operand, id);
   }

   public static CalculationAdapterRule createMaximumAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.MAX, operand, id);
   }

   public static CalculationAdapterRule createFloorAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.FLOOR, operand, id);
   }

   public static CalculationAdapterRule createFloorAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.FLOOR, operand, id);
   }

   public static CalculationAdapterRule createCeilingAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.CEILING, operand, id);
   }

   public static CalculationAdapterRule createCeilingAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.CEILING, operand, id);
  }

   public static CalculationAdapterRule createRoundDownAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.ROUND_DOWN, operand, id);
   }

   public static CalculationAdapterRule createRoundDownAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.ROUND_DOWN, operand, id);
   }

   public static CalculationAdapterRule createRoundUpAdapterRule(String name, String operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.ROUND_UP, operand, id);
   }

   public static CalculationAdapterRule createRoundUpAdapterRule(String name, Number operand, String id) {
	      return new CalculationAdapterRule(name, CalculationOperation.ROUND_UP, operand, id);
   }
   
   /**
    * Creates an adapter rule that rounds the source value to the number of significant digits given by the operand.
    *
    * @param name The name and description field for CalculationAdapterRule.
    * @param operand The number of significant digits to keep
    * @return a new CalculationAdapterRule
    */
   public static CalculationAdapterRule createRoundAdapterRule(String name, Number operand, String id) {
      return new CalculationAdapterRule(name, CalculationOperation.ROUND, operand, id);
   }
   
   /**
    * Creates an adapter rule that rounds the source value to the number of significant digits given by the operand.
    *
    * @param name The name and description field for CalculationAdapterRule.
    * @param operand The number of significant digits to keep
    * @return a new CalculationAdapterRule
    */
   public static CalculationAdapterRule createRoundAdapterRule(String name, String operand, String id) {
      return new CalculationAdapterRule(name, CalculationOperation.ROUND, operand, id);
   }

   /**
    * ABSOLUTE_VALUE takes no operand. The 0 is boxed and goes through the Number constructor only
    * to fill the final field, and evaluate0 never reads it for this operation.
    */
   public static CalculationAdapterRule createAbsoluteValueAdapterRule(String name, String id) {
      return new CalculationAdapterRule(name,
              CalculationOperation.ABSOLUTE_VALUE, 0, id);
   }

   /**
    * As with absolute value, the 0 operand only fills the field and is ignored by evaluate0.
    */
   public static CalculationAdapterRule createSquareRootAdapterRule(String name, String id) {
      return new CalculationAdapterRule(name,
              CalculationOperation.SQUARE_ROOT, 0, id);
   }

   /**
    * Creates an adapter rule for the given calculation operation.
    *
    * @param name The name and description field for CalculationAdapterRule.
    * @param operand The operand as a {@link Number}.
    * @return a new CalculationAdapterRule
    */
   public static CalculationAdapterRule createCalculationAdapterRule(String name, Number operand, String id, CalculationOperation operationType) {
      // Lets callers pick the operation at run time instead of through one of the named factories.
      return new CalculationAdapterRule(name, operationType, operand, id);
   }

   /**
    * Creates an adapter rule for the given calculation operation.
    *
    * @param name The name and description field for CalculationAdapterRule.
    * @param operand The operand as a {@link String}.
    * @return a new CalculationAdapterRule
    */
   public static CalculationAdapterRule createCalculationAdapterRule(String name, String operand, String id, CalculationOperation operationType) {
      return new CalculationAdapterRule(name, operationType, operand, id);
   }

   /**
    * A String operand must be decimal text that BigDecimal accepts, such as "2.5" or "1E3"; other
    * text makes this throw NumberFormatException, so no rule is built. Rounding to CONTEXT happens
    * once, here, so evaluate0 always works with the already rounded constant.
    */
   private CalculationAdapterRule(String name, CalculationOperation operation,
      String operand, String id) {
      super(id, name);
      fOperation = operation;
      fConstantValue = new BigDecimal(operand, CONTEXT);
   }
   private CalculationAdapterRule(String name, CalculationOperation operation,
           Number operand, String id) {
         super(id, name);
         fOperation = operation;
         // Number operands are converted through their toString text, so a Double 0.1 becomes
         // exactly 0.1 rather than the long binary expansion that new BigDecimal(double) would
         // give.
         fConstantValue = new BigDecimal(operand.toString(), CONTEXT);
      }

   /**
    * Validate.notNull throws NullPointerException carrying the rule name when operation is null.
    * valueOf throws IllegalArgumentException for text that matches no constant, e.g. lowercase
    * "add".
    */
   public CalculationAdapterRule(String name, String operation, String operand, String id) {
      super(id, name);
      fOperation = CalculationOperation.valueOf(Validate.notNull(operation,
         "No operation for CalculationAdapterRule: " + name));
      fConstantValue = new BigDecimal(operand, CONTEXT);
   }

   @Override
   public AdapterRuleType getRuleType() {
      return fAdapterRuleType;
   }

   @Override
   public Map<String, String> getSerializableFields() {
      // LinkedHashMap keeps the keys in insertion order: adapterRuleType, operation,
      // constantValue.
      Map<String, String> fieldsMap = new LinkedHashMap<String, String>();
      fieldsMap.put("adapterRuleType", fAdapterRuleType.toString());
      fieldsMap.put("operation", fOperation.toString());
      // BigDecimal.toString can print scientific notation; a constant given as "1.2E3" is written
      // as "1.2E+3".
      fieldsMap.put("constantValue", fConstantValue.toString());
      return fieldsMap;
   }

   @Override
   protected ConverterResult evaluate0(final ConverterResult result) throws ExcessiveNumericalPrecisionException {
      // Null or non-numeric input is returned untouched and is not marked as matched, after
      // ruleApplies logs a warning.
      if (!ruleApplies(result)) {
         return result;
      }
      // Number and String inputs both go through their text form. Trimming matches the trimmed
      // check in isNumberAsString, so " 42 " is accepted and parsed as 42.
      final String inputString = String.valueOf(result.getValue());
      final BigDecimal inputValue = new BigDecimal(inputString.trim(), CONTEXT);
      BigDecimal resultValue;
      switch (fOperation) {
         case ADD:
            // The arithmetic cases round to CONTEXT. MIN and MAX compare without rounding and
            // return one of the two operands.
            resultValue = inputValue.add(fConstantValue, CONTEXT);
            break;
         case SUBTRACT:
            resultValue = inputValue.subtract(fConstantValue, CONTEXT);
            break;
         case MULTIPLY:
            resultValue = inputValue.multiply(fConstantValue, CONTEXT);
            break;
         // DIVIDE_BY computes input / constant and DIVIDE_INTO computes constant / input. With
         // constant 10 and input 4 they give 0.4 and 2.5. A zero divisor throws
         // ArithmeticException.
         case DIVIDE_BY:
            resultValue = inputValue.divide(fConstantValue, CONTEXT);
            break;
         case DIVIDE_INTO:
            resultValue = fConstantValue.divide(inputValue, CONTEXT);
            break;
         case MIN:
            resultValue = inputValue.min(fConstantValue);
            break;
         case MAX:
            resultValue = inputValue.max(fConstantValue);
            break;
         // The constant's int part is the number of decimal places kept. FLOOR at 2 turns 3.14159
         // into 3.14, and at -2 turns 1234.5 into 1.2E+3, i.e. 1200. intValue drops any fraction
         // of the constant, so 2.7 acts as 2.
         case FLOOR:
            resultValue = inputValue.setScale(fConstantValue.intValue(), RoundingMode.FLOOR);
            break;
         case CEILING:
            resultValue = inputValue.setScale(fConstantValue.intValue(), RoundingMode.CEILING);
            break;
         // DOWN and UP round toward and away from zero, while FLOOR and CEILING round toward
         // negative and positive infinity. At scale 1, -3.15 gives -3.1 for DOWN and -3.2 for
         // FLOOR.
         case ROUND_DOWN:
            resultValue = inputValue.setScale(fConstantValue.intValue(), RoundingMode.DOWN);
            break;
         case ROUND_UP:
            resultValue = inputValue.setScale(fConstantValue.intValue(), RoundingMode.UP);
            break;
         case ABSOLUTE_VALUE:
            resultValue = inputValue.abs();
            break;
         case SQUARE_ROOT:
            // The result comes from BigDecimalSupplemental.bigSqrt; the constant plays no part.
            resultValue = BigDecimalSupplemental.bigSqrt(inputValue);
            break;
         case ROUND:
            // The constant is the count of significant digits, using MathContext's default HALF_UP
            // rounding, so 3 turns 3.14159 into 3.14. A count of 0 means unlimited precision, so
            // nothing is rounded. A negative count makes MathContext throw
            // IllegalArgumentException.
            MathContext mathContext = new MathContext(fConstantValue.intValue());
            resultValue = inputValue.round(mathContext);
            // Rounding away integer digits leaves a negative scale: 1234.5 at 2 digits becomes 12
            // with scale -2. setScale(0) makes that exactly 1200, so toString prints plain digits
            // instead of 1.2E+3.
            if (resultValue.scale() < 0) {
               resultValue = resultValue.setScale(0);
            }
            break;
         default:
            throw new IllegalStateException();
      }

      // This branch covers the four scale operations when the scale is negative and the input's
      // integer digit count (precision minus scale) is within ADAPTER_PRECISION_PROPERTY. The
      // result is printed with toPlainString, so 1234.5 floored at -2 yields "1200", and the
      // scientific-notation check below is not applied.
      if ((CalculationOperation.FLOOR == fOperation || CalculationOperation.CEILING == fOperation ||
          CalculationOperation.ROUND_DOWN == fOperation || CalculationOperation.ROUND_UP == fOperation) &&
          fConstantValue.intValue() < 0 &&
          inputValue.precision() - inputValue.scale() <= ADAPTER_PRECISION_PROPERTY.getInt()) {
         result.setValue(resultValue.toPlainString());
      } else {
         // Otherwise toString is used, which may print scientific notation. When the restriction
         // property is on, a result whose absolute precision minus scale reaches the precision
         // property is rejected. For example, 12345.6 has precision 6 and scale 1, giving 5, and
         // 0.001 has precision 1 and scale 3, giving 2.
         if (ADAPTER_RESTRICT_SCIENTIFIC_NOTATION_PROPERTY.isFalse() ||
             Math.abs(resultValue.precision() - resultValue.scale()) < ADAPTER_PRECISION_PROPERTY.getInt()) {
            result.setValue(resultValue.toString());
         } else {
            throw new ExcessiveNumericalPrecisionException(resultValue.toString());
         }
      }
      // The flag is set only after a value was written; the exception path above leaves it
      // unchanged.
      result.setMatched(true);
      return result;
   }

   private boolean ruleApplies(ConverterResult input) {
      // Boxed numbers pass directly; strings must satisfy NumberUtils.isNumber after trimming.
      if (input.getValue() != null && (input.getValue() instanceof Number || isNumberAsString(input.getValue()))) {
         return true;
      }
      logWarn("Invalid input value: (" + input.getValue() + ")");
      return false;
   }

   private String message(String message) {
      return "Calculation Adapter Rule \"" + getName() + "\": " + message;
   }

   private static boolean isNumberAsString(Object input) {
      // Trims before checking so padded numeric text is accepted, matching the trim in evaluate0.
      return input instanceof String && NumberUtils.isNumber(((String)input).trim());
   }
}

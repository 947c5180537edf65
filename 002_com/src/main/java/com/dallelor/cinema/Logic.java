/*
 * Turns a spaced logic string such as "din1 and not rout2" into a 0 or 1 result, and runs an
 * action string when asked. The constructor scans the tokens once to record which input and output
 * channels the string uses. evaluate rescans the string on every call, replaces each channel token
 * with its current bit, converts the tokens to reverse Polish order and reduces them. execute and
 * the two listener callbacks handle the action, which is either an internal I/O command or a macro
 * run.
 */
package com.dallelor.cinema;

import com.lanlarex.janoslib.collections.Queue;
import com.dallelor.cinema.macro.InternalIOAction;
import com.dallelor.cinema.macro.Macro;
import com.dallelor.cinema.macro.MacroRequestListener;
import com.dallelor.cinema.macro.MacroResult;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.logger.FileLogger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class Logic implements MacroRequestListener
{
	/**
	 * Symbol tables shared by every instance: the lookups map the lowercase words accepted in a
	 * logic string to symbols, and the Vectors let the reduction pass recognise those symbols in
	 * the queue.
	 */
	private static Vector unary_operators = new Vector();
	private static Hashtable unary_operator_lookup = new Hashtable();
	private static Vector binary_operators = new Vector();
	private static Hashtable binary_operator_lookup = new Hashtable();
	
	static
	{
		unary_operators.addElement(new Character('!'));
		unary_operator_lookup.put("not", new Character('!'));
		
		binary_operators.addElement(new Character('&'));
		binary_operators.addElement(new Character('|'));
		binary_operators.addElement(new Character('^'));
		
		binary_operator_lookup.put("and", new Character('&'));
		binary_operator_lookup.put("or", new Character('|'));
		binary_operator_lookup.put("xor", new Character('^'));
	}
		
	/**
	 * Working state for evaluate, replaced at the start of each call, so the open parens the
	 * constructor pushes onto ops do not carry over.
	 */
	private Queue output = new Queue();
	private Stack ops = new Stack();
	private Stack temp = new Stack();
	
	private String _logic;
	private String _action;
	private String _status;
	/**
	 * Channel N sets bit N-1, so din3 sets 0x4. Java keeps only the low five bits of an int shift
	 * count, so channel 33 lands on the same bit as channel 1.
	 */
	private int _inputsUsedMask = 0;
	private int _outputsUsedMask = 0;

	public Logic(String logic, String action)
	{
		try
		{
			_logic = logic;
			_action = action;
			StringTokenizer st = new StringTokenizer(_logic, " ");
			while(st.hasMoreElements())
			{
				String token = st.nextToken();
				String lowerToken = token.toLowerCase();
				
				// remove left parens
				int openParensLeft = 0;
				while (openParensLeft < lowerToken.length() && lowerToken.charAt(openParensLeft) == '(') {
					openParensLeft++;
					ops.push(new Character('('));
				}
				
				// remove right parens
				int closeParensRight = lowerToken.length() - 1;
				int openParensRight = 0;
				// Trailing parens are scanned only down to the leading ones, so a token made only
				// of parens is not counted twice. closeParensRight ends on the last non-paren
				// character; for din2)) that gives substring(3, 4) = "2".
				while (closeParensRight >= openParensLeft && lowerToken.charAt(closeParensRight) == ')') {
					closeParensRight--;
					openParensRight++;
				}
				
				int index;				
				if ((index = lowerToken.indexOf("din")) != -1)
				{
					int channel = Integer.parseInt(token.substring(index + 3, closeParensRight + 1));
					_inputsUsedMask |= (1 << (channel - 1));
				}
				else if ((index = lowerToken.indexOf("rout")) != -1)
				{
					int channel = Integer.parseInt(token.substring(index + 4, closeParensRight + 1));
					_outputsUsedMask |= (1 << (channel - 1));
				}
			}
		}
		catch(Exception ex)
		{
			// Tokens already scanned keep their mask bits; for example, a non-numeric channel
			// stops the scan here.
			FileLogger.error("Error loading logic statement for " + logic + ": " + ex.toString());
		}
	}
	
	public String getLogic() {
		return _logic;
	}
	
	public String getAction() {
		return _action;
	}
	
	public int getInputsUsedMask() {
		return _inputsUsedMask;
	}
	
	public int getOutputsUsedMask() {
		return _outputsUsedMask;
	}
	
	/**
	 * Returns bit N-1 of inputStates for each dinN and of outputStates for each routN, combined by
	 * the operator words. A null logic string, an empty result or any exception gives 0.
	 */
	public int evaluate(long inputStates, long outputStates)
	{
		try
		{
			if(_logic == null)
				return 0;
				
			_status = "Get I/O States";
			output = new Queue();
			ops = new Stack();
			temp = new Stack();
			
			_status = "Convert to RPN Notation";
			StringTokenizer st = new StringTokenizer(_logic, " ");
			while(st.hasMoreElements())
			{
				String token = st.nextToken();
				String lowerToken = token.toLowerCase();
				
				// remove left parens
				int openParensLeft = 0;
				while (openParensLeft < lowerToken.length() && lowerToken.charAt(openParensLeft) == '(') {
					openParensLeft++;
					ops.push(new Character('('));
				}
				
				// remove right parens
				int closeParensRight = lowerToken.length() - 1;
				int openParensRight = 0;
				while (closeParensRight >= openParensLeft && lowerToken.charAt(closeParensRight) == ')') {
					closeParensRight--;
					openParensRight++;
				}
				
				int index;				
				if ((index = lowerToken.indexOf("din")) != -1)
				{
					int channel = Integer.parseInt(token.substring(index + 3, closeParensRight + 1));
					// Example: inputStates 0b101 with din3 gives (5 >> 2) & 1 = 1, so the token
					// becomes the operand "1".
					lowerToken = String.valueOf((inputStates >> (channel - 1)) & 1);
				}
				else if((index = lowerToken.indexOf("rout")) != -1)
				{
					int channel = Integer.parseInt(token.substring(index + 4, closeParensRight + 1));
					lowerToken = String.valueOf((outputStates >> (channel - 1)) & 1);
				} else if (openParensLeft != 0 || closeParensRight != lowerToken.length()) {
					// only grab substring if we were forced to remove some parens
					lowerToken = lowerToken.substring(openParensLeft, closeParensRight+1);
				}
				
				// Words are compared after lowercasing, so NOT and And also match. A not is pushed
				// without popping because it applies to the operand that follows it.
				if(unary_operator_lookup.containsKey(lowerToken))
				{
					// prefix operator... push it onto a stack
					ops.push(unary_operator_lookup.get(lowerToken));
				}
				else if(binary_operator_lookup.containsKey(lowerToken))
				{
					char oper = ((Character)binary_operator_lookup.get(lowerToken)).charValue();
					// check stack
					// operator... check the top of the stack to see if it should be moved
					// to the output queue
					while(ops.size() > 0 && GetOperatorRank(oper) <= GetOperatorRank(((Character)ops.peek()).charValue()))
					{
						// move to queue
						output.enqueue(((Character)ops.pop()).toString());
					}
					
					// push current onto stack
					ops.push(new Character(oper));
				}
				else if (lowerToken.length() > 0)
				{
					// not an operator.. send it straight to the output queue (a lone paren leaves nothing)
					output.enqueue(lowerToken);
				}
				
				// move operators off stack to queue until next open paren
				while (openParensRight-- > 0) 
				{
					// For each closing paren, operators move to the output until the matching open
					// paren, which is then discarded.
					while(ops.size() > 0 && ((Character)ops.peek()).charValue() != '(')
					{
						// move to queue
						output.enqueue(((Character)ops.pop()).toString());
					}
					
					// pop of the left paren
					if(((Character)ops.peek()).charValue() == '(')
						ops.pop();
				}
			}
	
			// end of token list... move remaining tokens from stack to queue
			while(ops.size() > 0)
			{
				output.enqueue(((Character)ops.pop()).toString());
			}
	
			// now evaluate the list
			_status = "Perform Logic";
			// The head of the queue is scanned. An operand followed by ! is negated, and two
			// operands followed by a binary symbol are combined; otherwise the first operand is
			// parked on temp. Example for din1 and not din2 with inputs 0b01: the queue 1 0 ! &
			// parks 1, turns 0 ! into 1, becomes 1 1 &, and yields 1.
			String result = null;
			while(output.size() > 0)
			{
				if(output.size() > 1)
				{
					String left = output.dequeue().toString();
					String oper = output.dequeue().toString();
					
					if(unary_operators.contains(new Character(oper.charAt(0))))
					{
						result = String.valueOf(unary_eval(oper.charAt(0), left));
						// reform output queue with result at beginning
						Queue tq = new Queue();
						// remove(0) takes from the bottom of the stack, so parked operands go back
						// in front of the result in their original order.
						while(temp.size() > 0)
							tq.enqueue(temp.remove(0));
		
						tq.enqueue(result);
						
						while(output.size() > 0)
							tq.enqueue(output.dequeue());
							
						output = tq;				
						continue;					
					}
					
					String right = oper;
					oper = output.dequeue().toString();
					if(binary_operators.contains(new Character(oper.charAt(0))))
					{
						result = String.valueOf(binary_eval(oper.charAt(0), left, right));
						// reform output queue with result at head
						Queue tq = new Queue();
						while(temp.size() > 0)
							tq.enqueue(temp.remove(0));
		
						tq.enqueue(result);
						
						while(output.size() > 0)
							tq.enqueue(output.dequeue());
						
						output = tq;
						continue;
					}
					
					// not an operator, push left back onto stack
					temp.push(left);
					// reinsert right and current oper into q
					Queue tq = new Queue();
					tq.enqueue(right);
					tq.enqueue(oper);
					while(output.size() > 0)
						tq.enqueue(output.dequeue());
					output = tq;
				}
				else
					result = output.dequeue().toString();
			}
			
			if(result == null)
				return 0;

			return Integer.parseInt(result);
		}
		catch(Exception ex)
		{
			if(_status != null)
				ExceptionHandler.logException(0, ex);
			else
				ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * A higher number binds tighter. Characters not listed rank 0.
	 */
	private int GetOperatorRank(char oper) {
		switch (oper) {
			case '!':
				return 10;
			case '+':
			case '-':
				return 6;
			case '*':
			case '/':
			case '%':
				return 8;
			case '&':
			case '^':
			case '|':
				return 9;
			case '(':
				return -1;
		}
		return 0;
	}

	/**
	 * XOR with 1 flips the 0/1 operand; any operator other than '!' yields 0.
	 */
	private int unary_eval(char oper, String right) {
		int vRight = Integer.parseInt(right);
		if (oper == '!')
			return vRight ^ 1;

		return 0;
	}

	private int binary_eval(char oper, String left, String right) {
		int vLeft = Integer.parseInt(left);
		int vRight = Integer.parseInt(right);

		if (oper == '&') 
			return vLeft & vRight;
		else if (oper == '|')
			return vLeft | vRight;
		else if (oper == '^')
			return vLeft ^ vRight;

		return 0;
	}

	/**
	 * An action starting with :: goes whole to InternalIOAction. One starting with "run" and a
	 * space, in any case, runs the macro named by the rest, with this object as the listener.
	 * Other actions do nothing.
	 */
	public void execute() {
		try {
			if (_action.startsWith("::")) {
				InternalIOAction.parseCommand(_action);
			} else if (_action.toLowerCase().startsWith("run ")) {
				CinemaMain.MacroFile.runMacro(this, _action.substring(4));
			}
		} catch (IOException ex) {
			ExceptionHandler.logException(0, ex);
		}
	}
	
	@Override
	public void macroResponse(MacroResult macroResult) {
		if (!macroResult.getResult()) {
			FileLogger.info(macroResult.getReason());
		}
	}

	@Override
	public void macroUpdate(Macro macro, String updateString, boolean running) {
		// do nothing
	}
}

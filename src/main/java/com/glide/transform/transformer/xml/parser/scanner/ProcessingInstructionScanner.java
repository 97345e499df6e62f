package com.glide.transform.transformer.xml.parser.scanner;

import com.glide.transform.transformer.xml.parser.XmlFragmentParserState;

/**
 * Scanner for the <? my processing_instructions ?>.
 *
 * This scanner's responsibility is to just call an XmlDeclaration
 * scanner if the input starts with 'x'
 */
public class ProcessingInstructionScanner extends BasicScanner {

  public ProcessingInstructionScanner(XmlFragmentParserState status) {
    super(status);
    fStatus = status;
  }

  @Override
  public void scan(char c) {

    switch (fStatus) {
      case STATE_IN_PROCESSING_INSTRUCTIONS:
        // Only an XML declaration is accepted; any other first char throws.
        if (c == 'x') {
          fStatus = XmlFragmentParserState.STATE_IN_XML_DECLARATION;
          fScanner = new XmlDeclarationScanner(XmlFragmentParserState.STATE_IN_XML_DECLARATION);
        } else {
          throwUnexpectedIdentifier(c + "; unexpected char");
        }
        break;
      case STATE_IN_XML_DECLARATION:
        fScanner.scan(c);
        break;
    }

    // fScanner is always set here, since any first char other than 'x' has already thrown.
    if (fScanner.isDone()) {
      fStatus = XmlFragmentParserState.STATE_AFTER_PROCESSING_INSTRUCTIONS;
    }
  }
}

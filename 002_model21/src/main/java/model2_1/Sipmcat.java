/*
 * Plain holder pairing a category mnemonic with two integer codes.
 */
package model2_1;

class Sipmcat
{
  int lCode;
  int uCode;
   String catMnem;
}

package model2_1;

/**
 * Crude mapping of country codes to country text.
 */
class SipmDict
{
  int countryCode;
  String text;
}

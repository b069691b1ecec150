Blockly.JavaScript['move'] = function(block) {
  var direction = block.getFieldValue('DIRECTION');
  var seconds = Number(block.getFieldValue('SECONDS'));
  return 'move.move("' + direction + '", ' + seconds + ');\n';
};

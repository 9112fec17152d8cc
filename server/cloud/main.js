// uSearch cloud code: toggle functions for the user's relations and their counters,
// and the Answer counter on Question.
const master = { useMasterKey: true };

async function getOrFail(className, id) {
  if (!id) throw new Parse.Error(Parse.Error.INVALID_QUERY, `missing ${className} id`);
  try {
    return await new Parse.Query(className).get(id, master);
  } catch (e) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `${className} ${id} not found`);
  }
}

async function inRelation(user, relKey, obj) {
  const found = await user.relation(relKey).query().equalTo('objectId', obj.id).first(master);
  return !!found;
}

function bump(obj, field, by) {
  const now = obj.get(field) || 0;
  if (by < 0 && now <= 0) obj.set(field, 0);
  else obj.increment(field, by);
}

// Toggles obj in the user's relation relKey and counts it in obj[field]. If other
// ([relKey, field]) is given, adding removes obj from that relation as well.
async function toggle(request, className, idParam, relKey, field, other) {
  const user = request.user;
  if (!user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  const obj = await getOrFail(className, request.params[idParam]);
  if (await inRelation(user, relKey, obj)) {
    user.relation(relKey).remove(obj);
    bump(obj, field, -1);
  } else {
    user.relation(relKey).add(obj);
    bump(obj, field, 1);
    if (other && (await inRelation(user, other[0], obj))) {
      user.relation(other[0]).remove(obj);
      bump(obj, other[1], -1);
    }
  }
  await obj.save(null, master);
  await user.save(null, master);
  return obj.fetch(master);
}

Parse.Cloud.define('toggleSubscribe', req => toggle(req, 'Question', 'questionId', 'subscribes', 'subscribes'));
Parse.Cloud.define('toggleFlag', req => toggle(req, 'Question', 'questionId', 'flags', 'flags'));
Parse.Cloud.define('togglePlusRating', req =>
  toggle(req, 'Answer', 'answerId', 'plusRatings', 'plusRating', ['minusRatings', 'minusRating']));
Parse.Cloud.define('toggleMinusRating', req =>
  toggle(req, 'Answer', 'answerId', 'minusRatings', 'minusRating', ['plusRatings', 'plusRating']));

Parse.Cloud.afterSave('Answer', async request => {
  const question = request.object.get('question');
  if (request.original || !question) return;
  question.increment('answerCount', 1);
  question.set('answered', true);
  await question.save(null, master);
});
